/* Stand-in for the Confluence host: one restriction on a page or blog post, naming a user or a group. */
package com.atlassian.confluence.security;

public class ContentPermission {

	public static final String VIEW_PERMISSION = "View";
	public static final String EDIT_PERMISSION = "Edit";

	protected final String type;
	protected final String userName;
	protected final String groupName;

	protected ContentPermission(String type, String userName, String groupName) {
		this.type = type;
		this.userName = userName;
		this.groupName = groupName;
	}

	public static ContentPermission createUserPermission(String type, String userName) {
		return new ContentPermission(type, userName, null);
	}

	public static ContentPermission createGroupPermission(String type, String groupName) {
		return new ContentPermission(type, null, groupName);
	}

	public String getType() {
		return type;
	}

	public String getUserName() {
		return userName;
	}

	public String getGroupName() {
		return groupName;
	}

	public boolean isUserPermission() {
		return userName != null;
	}
}
