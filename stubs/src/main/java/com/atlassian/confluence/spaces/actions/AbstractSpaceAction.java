/*
 * Stand-in for the Confluence host: the base of the host's actions on one space, named by the
 * request's "key" parameter. The space must be visible to the current user.
 */
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.spring.container.ContainerManager;

public class AbstractSpaceAction extends ConfluenceActionSupport {

	protected String key;

	public void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/** The space of the key; null when there is none. */
	public Space getSpace() {
		return key == null ? null : ((SpaceManager) ContainerManager.getComponent("spaceManager")).getSpace(key);
	}

	@Override
	public boolean isPermitted() {
		Space space = getSpace();
		return space == null || permissionManager().hasPermission(getAuthenticatedUser(), Permission.VIEW, space);
	}

	protected static PermissionManager permissionManager() {
		return (PermissionManager) ContainerManager.getComponent("permissionManager");
	}
}
