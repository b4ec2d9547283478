/*
 * Stand-in for the Confluence host: decides what a user may do, from the site's data.
 * - Site administrators are the members of the "confluence-administrators" group.
 * - A space permission holds for a user granted it by name, for the members of a group granted it,
 *   and, when granted to neither (anonymous), for everyone. A null user is anonymous.
 * - Viewing a page needs the space's view permission and, on the page and on each of its
 *   ancestors that has view restrictions, to be one of the users or in one of the groups named.
 * - Editing needs viewing, the space's page (blog posts: blog) edit permission and, when the
 *   page itself has edit restrictions, to be named in them. Edit restrictions are not inherited.
 * - Removing a page or an attachment needs viewing it and the space's matching remove permission.
 * - Administering a space needs its administer permission; ADMINISTER with no target is the site's.
 * - A user's profile may be viewed by any signed-in user.
 */
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {

	public static final String ADMINISTRATORS_GROUP = "confluence-administrators";
	public static final String REMOVE_BLOG_PERMISSION = "REMOVEBLOG";

	protected final GroupManager groupManager;
	protected final ContentPermissionManager contentPermissionManager;

	public PermissionManager(GroupManager groupManager, ContentPermissionManager contentPermissionManager) {
		this.groupManager = groupManager;
		this.contentPermissionManager = contentPermissionManager;
	}

	public boolean isConfluenceAdministrator(User user) {
		return groupManager.hasMembership(groupManager.getGroup(ADMINISTRATORS_GROUP), user);
	}

	public boolean hasPermission(User user, Permission permission, Object target) {
		if (target == null) {
			return permission == Permission.ADMINISTER && isConfluenceAdministrator(user);
		}
		if (target instanceof Space space) {
			return hasSpacePermission(switch (permission) {
				case VIEW -> SpacePermission.VIEWSPACE_PERMISSION;
				case EDIT -> SpacePermission.CREATEEDIT_PAGE_PERMISSION;
				case REMOVE -> SpacePermission.REMOVE_PAGE_PERMISSION;
				case ADMINISTER -> SpacePermission.ADMINISTER_SPACE_PERMISSION;
			}, space, user);
		}
		if (target instanceof Attachment attachment) {
			ContentEntityObject container = attachment.getContainer();
			if (permission != Permission.REMOVE) {
				return hasPermission(user, permission, container);
			}
			return container instanceof AbstractPage && hasPermission(user, Permission.VIEW, container)
					&& hasSpacePermission(SpacePermission.REMOVE_ATTACHMENT_PERMISSION,
							((AbstractPage) container).getSpace(), user);
		}
		if (target instanceof User) {
			return permission == Permission.VIEW && user != null;
		}
		if (!(target instanceof AbstractPage)) {
			return false;
		}
		AbstractPage page = (AbstractPage) ((AbstractPage) target).getLatestVersion();
		Space space = page.getSpace();
		boolean blog = page instanceof BlogPost;
		if (permission == Permission.ADMINISTER) {
			return hasSpacePermission(SpacePermission.ADMINISTER_SPACE_PERMISSION, space, user);
		}
		if (!canView(page, user)) {
			return false;
		}
		return switch (permission) {
			case EDIT -> hasSpacePermission(blog ? SpacePermission.EDITBLOG_PERMISSION
					: SpacePermission.CREATEEDIT_PAGE_PERMISSION, space, user)
					&& passes(page, ContentPermission.EDIT_PERMISSION, user);
			case REMOVE -> hasSpacePermission(blog ? REMOVE_BLOG_PERMISSION
					: SpacePermission.REMOVE_PAGE_PERMISSION, space, user);
			default -> true;
		};
	}

	/** The entities, in their order, on which the user has the permission. */
	public <T> List<T> getPermittedEntities(User user, Permission permission, List<? extends T> entities) {
		List<T> permitted = new ArrayList<>();
		for (T entity : entities) {
			if (hasPermission(user, permission, entity)) {
				permitted.add(entity);
			}
		}
		return permitted;
	}

	/** Whether the user holds the space permission of this type, by name, by group or as anyone. */
	public boolean hasSpacePermission(String type, Space space, User user) {
		if (space == null) {
			return false;
		}
		for (SpacePermission permission : space.getPermissions()) {
			if (permission.getType().equals(type) && (permission.isAnonymousPermission()
					|| permission.isUserPermission() && user != null
							&& permission.getUser().getName().equalsIgnoreCase(user.getName())
					|| permission.isGroupPermission()
							&& groupManager.hasMembership(groupManager.getGroup(permission.getGroup()), user))) {
				return true;
			}
		}
		return false;
	}

	protected boolean canView(AbstractPage page, User user) {
		if (!hasSpacePermission(SpacePermission.VIEWSPACE_PERMISSION, page.getSpace(), user)
				|| !passes(page, ContentPermission.VIEW_PERMISSION, user)) {
			return false;
		}
		if (page instanceof Page) {
			for (Page ancestor : ((Page) page).getAncestors()) {
				if (!passes(ancestor, ContentPermission.VIEW_PERMISSION, user)) {
					return false;
				}
			}
		}
		return true;
	}

	/** True when the content has no restrictions of this type or one of them names the user. */
	protected boolean passes(ContentEntityObject content, String type, User user) {
		List<ContentPermission> restrictions = contentPermissionManager.getContentPermissions(content, type);
		if (restrictions.isEmpty()) {
			return true;
		}
		if (user == null) {
			return false;
		}
		for (ContentPermission restriction : restrictions) {
			if (restriction.isUserPermission() ? restriction.getUserName().equalsIgnoreCase(user.getName())
					: groupManager.hasMembership(groupManager.getGroup(restriction.getGroupName()), user)) {
				return true;
			}
		}
		return false;
	}
}
