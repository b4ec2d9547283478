/*
 * Stand-in for the Confluence host: the base of actions about one space, named by the request's
 * key (or spaceKey) parameter. A user who may not view the space may not run the action.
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

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getSpaceKey() {
		return key;
	}

	public void setSpaceKey(String spaceKey) {
		this.key = spaceKey;
	}

	/** The space of the key; null when none is named or none has that key. */
	public Space getSpace() {
		String spaceKey = getSpaceKey();
		return spaceKey == null ? null : ((SpaceManager) ContainerManager.getComponent("spaceManager")).getSpace(spaceKey);
	}

	@Override
	public boolean isPermitted() {
		Space space = getSpace();
		return space == null || ((PermissionManager) ContainerManager.getComponent("permissionManager"))
				.hasPermission(getAuthenticatedUser(), Permission.VIEW, space);
	}
}
