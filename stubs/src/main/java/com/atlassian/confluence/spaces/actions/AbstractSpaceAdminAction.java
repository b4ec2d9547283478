/* Stand-in for the Confluence host: the base of the host's space administration actions (site or space administrators). */
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.security.Permission;

public class AbstractSpaceAdminAction extends AbstractSpaceAction {

	@Override
	public boolean isPermitted() {
		return permissionManager().hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, null)
				|| getSpace() != null && permissionManager().hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, getSpace());
	}
}
