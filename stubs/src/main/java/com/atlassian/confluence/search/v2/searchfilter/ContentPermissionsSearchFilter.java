/*
 * Stand-in for the Confluence host: keeps the content that the current user may view: a page or blog post,
 * or the one that a comment or attachment belongs to, whose restrictions (its own and its ancestors')
 * let the user in, as the site's permission manager decides.
 */
package com.atlassian.confluence.search.v2.searchfilter;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.search.v2.SearchFilter;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.spring.container.ContainerManager;

public class ContentPermissionsSearchFilter implements SearchFilter {

	protected static final ContentPermissionsSearchFilter INSTANCE = new ContentPermissionsSearchFilter();

	public static ContentPermissionsSearchFilter getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean accepts(ContentEntityObject content) {
		ContentEntityObject page = content instanceof Comment ? ((Comment) content).getContainer()
				: content instanceof Attachment ? ((Attachment) content).getContainer() : content;
		PermissionManager permissions = (PermissionManager) ContainerManager.getComponent("permissionManager");
		// hasPermission also checks the space's view permission; Confluence leaves that to
		// SpacePermissionsSearchFilter.
		return permissions.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page);
	}
}
