/* Stand-in for the Confluence host: the base of a space's administration screens; only site administrators and the space's administrators may run them. */
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.spring.container.ContainerManager;

public class AbstractSpaceAdminAction extends AbstractSpaceAction {

	@Override
	public boolean isPermitted() {
		PermissionManager permissions = (PermissionManager) ContainerManager.getComponent("permissionManager");
		return getSpace() != null && (permissions.isConfluenceAdministrator(getAuthenticatedUser())
				|| permissions.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, getSpace()));
	}
}
