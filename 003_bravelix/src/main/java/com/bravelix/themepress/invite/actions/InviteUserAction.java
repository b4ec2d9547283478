/*
 * Gives a named user access to the current space in one of three ways: it adds them to a named
 * group, copies that group's generic space permissions to them, or copies the acting user's
 * non-admin space permissions to them. The POST handler runs its checks in a fixed order and
 * returns a JSON message at the first one that fails; on success it returns JSON with the user's
 * name, full name and the space home page id. The invited user and the group are looked up from
 * the request parameters on first use and then kept, so the setters must run before execute.
 */
package com.bravelix.themepress.invite.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.atlassian.user.Group;
import com.bravelix.themepress.actions.BravelixActionSupport;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class InviteUserAction extends BravelixActionSupport
{
	protected String groupName;
	protected String userName;
	protected String addToGroup;

	protected ConfluenceUser inviteUser;
	protected Group group;

	public InviteUserAction()
	{
		// Nothing to do
	}

	/**
	 * Reads the request's string flag through BravelixBoolean; when it is true, execute adds the
	 * user to the group instead of granting permissions.
	 */
	public boolean addToGroup()
	{
		return BravelixBoolean.booleanValue(addToGroup);
	}

	@PermittedMethods({ HttpMethod.POST })
	public String execute() throws Exception
	{
		// check for valid user name
		if (getInviteUser() == null)
		{
			return setJSONMessage(
				"com.bravelix.themepress.invite-user.user.not.found", getUserName());
		}
		// check that confluence user is a member of group
		if (hasGroupName() && !Confluence.isGroupMember(getAuthenticatedUser(), getGroup()))
		{
			return setJSONMessage(
				"com.bravelix.themepress.invite-user.user.not.member", getGroupName());
		}
		// check for valid group
		if (hasGroupName() && !hasGroup())
		{
			return setJSONMessage(
				"com.bravelix.themepress.invite-user.group.not.found", getGroupName());
		}
		// user already a member of group
		if (hasGroup() && Confluence.isGroupMember(getInviteUser(), getGroup()))
		{
			return setJSONMessage(
				"com.bravelix.themepress.invite-user.user.already.member",
				getInviteUser().getFullName(), getGroupName());
		}
		// decide whether to add to group or grant permissions
		if (addToGroup())
		{
			Confluence.addUserToGroup(getInviteUser(), getGroup());
		}
		else if (hasGroup())
		{
			// grant group permissions to user
			List<String> permissions = groupSpacePermissions(getSpace());
			// When the user already holds every permission in the list, a message is reported and
			// nothing is granted.
			if (Confluence.hasAllSpacePermissions(permissions, getSpace(), getInviteUser()))
			{
				return setJSONMessage(
					"com.bravelix.themepress.invite-user.user.already.has.permissions",
					getInviteUser().getFullName());
			}
			Confluence.grantSpacePermissions(permissions, getSpace(), getInviteUser());
		}
		else
		{
			// grant user permissions that current user has, except for admin
			// permissions
			List<String> permissions = nonAdminSpacePermissions(getSpace(), Confluence
				.getConfluenceUser());
			if (Confluence.hasAllSpacePermissions(permissions, getSpace(), getInviteUser()))
			{
				return setJSONMessage(
					"com.bravelix.themepress.invite-user.user.already.has.permissions",
					getInviteUser().getFullName());
			}
			Confluence.grantSpacePermissions(permissions, getSpace(), getInviteUser());
		}
		JSONObject json = new JSONObject();
		json.put("success", true);
		json.put("message", Confluence.getText(
			"com.bravelix.themepress.invite-user.access.granted", new Object[] { getInviteUser().getFullName() }));
		json.put("username", getUserName());
		json.put("fullName", getInviteUser().getFullName());
		AbstractPage homePage = Confluence.getSpaceHomePage(getSpace());
		// A space without a home page reports 0 as its id.
		json.put("homePageId", (homePage == null) ? 0 : homePage.getId());
		return setJSONSuccess(json);
	}

	/**
	 * The lookup runs only when a group name is set, and the result is kept; a lookup that finds
	 * nothing leaves the field null, so the next call looks again.
	 */
	protected Group getGroup()
	{
		if (group == null && hasGroupName())
		{
			group = Confluence.getGroup(getGroupName());
		}
		return group;
	}

	public String getGroupName()
	{
		return groupName;
	}

	/**
	 * Resolves the user from the request's user name once and keeps the result; a failed lookup is
	 * retried on the next call.
	 */
	protected ConfluenceUser getInviteUser()
	{
		if (inviteUser == null)
		{
			inviteUser = Confluence.getConfluenceUser(getUserName());
		}
		return inviteUser;
	}

	public String getUserName()
	{
		return userName;
	}

	/**
	 * Keeps, in their original order, those generic space permissions that the named group holds
	 * in the given space.
	 */
	public List<String> groupSpacePermissions(Space aSpace)
	{
		List<String> permissions = new ArrayList<String>();
		for (String permission : SpacePermission.GENERIC_SPACE_PERMISSIONS)
		{
			if (Confluence.hasSpacePermissionForGroup(permission, aSpace, getGroupName()))
			{
				permissions.add(permission);
			}
		}
		return permissions;
	}

	protected boolean hasGroup()
	{
		return getGroup() != null;
	}

	protected boolean hasGroupName()
	{
		return BravelixString.isSet(getGroupName());
	}

	/**
	 * Checks nine fixed permission types and keeps those the user holds; for example, a user with
	 * only VIEWSPACE and COMMENT gets [VIEWSPACE, COMMENT].
	 */
	public List<String> nonAdminSpacePermissions(Space aSpace, ConfluenceUser aUser)
	{
		List<String> permissionTypes = Arrays.asList("VIEWSPACE",
			"EDITSPACE", "REMOVEPAGE",
			"EDITBLOG", "REMOVEBLOG",
			"COMMENT", "REMOVECOMMENT",
			"CREATEATTACHMENT",
			"REMOVEATTACHMENT");
		List<String> permissions = new ArrayList<String>();
		for (String permission : permissionTypes)
		{
			if (Confluence.hasSpacePermission(permission, aSpace, aUser))
			{
				permissions.add(permission);
			}
		}
		return permissions;
	}

	/**
	 * Each setter passes its value through Confluence.webSafe before storing it, so the lookups
	 * and JSON output use the filtered text.
	 */
	@StrutsParameter
	public void setAddToGroup(String addToGroup)
	{
		this.addToGroup = Confluence.webSafe(addToGroup);
	}

	@StrutsParameter
	public void setGroupName(String groupName)
	{
		this.groupName = Confluence.webSafe(groupName);
	}

	@StrutsParameter
	public void setUserName(String userName)
	{
		this.userName = Confluence.webSafe(userName);
	}
}
