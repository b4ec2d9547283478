/*
 * Stand-in for the Confluence host: one permission in a space, granted to a user, a group, or
 * (with neither) to anonymous users.
 */
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SpacePermission {

	public static final String VIEWSPACE_PERMISSION = "VIEWSPACE";
	public static final String CREATEEDIT_PAGE_PERMISSION = "EDITSPACE";
	public static final String EDITBLOG_PERMISSION = "EDITBLOG";
	public static final String COMMENT_PERMISSION = "COMMENT";
	public static final String CREATE_ATTACHMENT_PERMISSION = "CREATEATTACHMENT";
	public static final String REMOVE_PAGE_PERMISSION = "REMOVEPAGE";
	public static final String REMOVE_ATTACHMENT_PERMISSION = "REMOVEATTACHMENT";
	public static final String EXPORT_SPACE_PERMISSION = "EXPORTSPACE";
	public static final String ADMINISTER_SPACE_PERMISSION = "SETSPACEPERMISSIONS";

	/** The permissions a space grants to its members, as the space permissions screen lists them. */
	public static final List<String> GENERIC_SPACE_PERMISSIONS = Collections.unmodifiableList(Arrays.asList(
			VIEWSPACE_PERMISSION, CREATEEDIT_PAGE_PERMISSION, EDITBLOG_PERMISSION, COMMENT_PERMISSION,
			CREATE_ATTACHMENT_PERMISSION, REMOVE_PAGE_PERMISSION, REMOVE_ATTACHMENT_PERMISSION,
			EXPORT_SPACE_PERMISSION, ADMINISTER_SPACE_PERMISSION));

	protected String type;
	protected Space space;
	protected ConfluenceUser user;
	protected String group;

	public SpacePermission(String type, Space space, ConfluenceUser user, String group) {
		this.type = type;
		this.space = space;
		this.user = user;
		this.group = group;
	}

	public static SpacePermission createUserSpacePermission(String type, Space space, ConfluenceUser user) {
		return new SpacePermission(type, space, user, null);
	}

	public static SpacePermission createGroupSpacePermission(String type, Space space, String group) {
		return new SpacePermission(type, space, null, group);
	}

	public String getType() {
		return type;
	}

	public void setSpace(Space space) {
		this.space = space;
	}

	public ConfluenceUser getUser() {
		return user;
	}

	public String getGroup() {
		return group;
	}

	public boolean isUserPermission() {
		return user != null;
	}

	public boolean isGroupPermission() {
		return group != null;
	}

	public boolean isAnonymousPermission() {
		return user == null && group == null;
	}
}
