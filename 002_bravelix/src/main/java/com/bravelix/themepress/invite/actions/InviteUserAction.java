/*
 * Gives an existing user access to the current space, either by adding them to a named group or by
 * granting space permissions directly, and answers with JSON. The request sets userName, groupName
 * and the addToGroup flag; the user and group are looked up lazily and kept in fields for the rest
 * of the request. execute checks in order that the user exists, that any group name resolves and
 * that the user is not already in that group. It then adds the user to the group, copies the
 * group's space permissions, or, with no group, copies the permissions the user returned by
 * Confluence.getConfluenceUser() holds.
 */
package com.bravelix.themepress.invite.actions;

import com.atlassian.confluence.json.parser.JSONObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.Group;
import com.bravelix.core.actions.BravelixActionSupport;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InviteUserAction extends BravelixActionSupport {

  protected String groupName;
  protected String userName;
  protected String addToGroup;

  protected ConfluenceUser inviteUser;
  protected Group group;

  /**
   * Interprets the addToGroup request string as a boolean through BravelixBoolean.
   */
  public boolean addToGroup() {
    return BravelixBoolean.booleanValue(addToGroup);
  }

  @Override
  public String execute() throws Exception {

    if (getInviteUser() == null) {
      return jsonError(Confluence.getText("com.bravelix.themepress.invite-user.user.not.found",
          new Object[]{getUserName()}));
    }

    // The group is optional, but a given name that matches no group is an error.
    if (hasGroupName() && !hasGroup()) {
      return jsonError(Confluence.getText("com.bravelix.themepress.invite-user.group.not.found",
          new Object[]{getGroupName()}));
    }

    // This runs before either branch, so the direct-permission path also refuses a user who is
    // already in the group.
    if (hasGroup() && Confluence.isGroupMember(getInviteUser(), getGroup())) {
      return jsonError(Confluence.getText("com.bravelix.themepress.invite-user.user.already.member",
          new Object[]{getInviteUser().getFullName(), getGroupName()}));
    }

    if (addToGroup()) {
      Confluence.addUserToGroup(getInviteUser(), getGroup());
    }
    else {
      if (hasGroup()) {
        // Grants the invited user the group's own generic permissions in this space instead of
        // making them a member.
        List<String> permissions = groupSpacePermissions(getSpace());
        // Reports an error when the user already holds every permission, rather than granting
        // nothing new.
        if (Confluence.hasAllSpacePermissions(permissions, getSpace(), getInviteUser())) {
          return jsonError(Confluence.getText(
              "com.bravelix.themepress.invite-user.user.already.has.permissions",
              new Object[]{getInviteUser().getFullName()}));
        }
        Confluence.grantSpacePermissions(permissions, getSpace(), getInviteUser());
      }
      else {
        // Without a group, the permissions to grant are those from the fixed list that the user
        // returned by the no-argument lookup holds in this space.
        List<String> permissions =
            nonAdminSpacePermissions(getSpace(), Confluence.getConfluenceUser());
        if (Confluence.hasAllSpacePermissions(permissions, getSpace(), getInviteUser())) {
          return jsonError(Confluence.getText(
              "com.bravelix.themepress.invite-user.user.already.has.permissions",
              new Object[]{getInviteUser().getFullName()}));
        }
        Confluence.grantSpacePermissions(permissions, getSpace(), getInviteUser());
      }
    }

    JSONObject json = new JSONObject();
    json.put("success", true);
    json.put("message", Confluence.getText("com.bravelix.themepress.invite-user.access.granted",
        new Object[]{getInviteUser().getFullName()}));
    json.put("username", getUserName());
    json.put("fullName", getInviteUser().getFullName());

    AbstractPage homePage = Confluence.getSpaceHomePage(getSpace());
    // Sends 0 when the space has no home page, so homePageId is always a number.
    json.put("homePageId", homePage == null ? 0 : homePage.getId());

    return setJSONSuccess(json);
  }

  /**
   * Caches only a found group; a null result is looked up again on the next call.
   */
  protected Group getGroup() {
    if ((group == null) && hasGroupName()) {
      group = Confluence.getGroup(getGroupName());
    }
    return group;
  }

  public String getGroupName() {
    return groupName;
  }

  /**
   * Caches only a found user; while the lookup returns null it is repeated on each call.
   */
  protected ConfluenceUser getInviteUser() {
    if (inviteUser == null) {
      inviteUser = Confluence.getConfluenceUser(getUserName());
    }
    return inviteUser;
  }

  public String getUserName() {
    return userName;
  }

  /**
   * Keeps, in library order, each generic space permission that the named group holds in aSpace.
   */
  public List<String> groupSpacePermissions(Space aSpace) {
    List<String> permissions = new ArrayList<String>();
    for (String permission : SpacePermission.GENERIC_SPACE_PERMISSIONS) {
      if (Confluence.hasSpacePermissionForGroup(permission, aSpace, getGroupName())) {
        permissions.add(permission);
      }
    }
    return permissions;
  }

  protected boolean hasGroup() {
    return getGroup() != null;
  }

  protected boolean hasGroupName() {
    return BravelixString.isSet(getGroupName());
  }

  /**
   * Returns the editing permissions, without space administration, that the given user holds
   * in the given space.
   */
  public List<String> nonAdminSpacePermissions(Space aSpace, ConfluenceUser aUser) {
    // Only permissions that aUser holds are kept, in this list's order, so the result can be
    // empty.
    List<String> permissionTypes =
        Arrays.asList("VIEWSPACE", "EDITSPACE", "REMOVEPAGE", "EDITBLOG", "REMOVEBLOG", "COMMENT",
            "REMOVECOMMENT", "CREATEATTACHMENT", "REMOVEATTACHMENT");
    List<String> permissions = new ArrayList<String>();
    for (String permission : permissionTypes) {
      if (Confluence.hasSpacePermission(permission, aSpace, aUser)) {
        permissions.add(permission);
      }
    }
    return permissions;
  }

  public void setAddToGroup(String addToGroup) {
    this.addToGroup = addToGroup;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }
}
