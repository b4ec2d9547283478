/*
 * Stand-in for the Confluence host: keeps the content in the spaces that the current user may view, as the
 * site's permission manager decides.
 */
package com.atlassian.confluence.search.v2.searchfilter;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.v2.SearchFilter;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.spring.container.ContainerManager;

public class SpacePermissionsSearchFilter implements SearchFilter {

	protected static final SpacePermissionsSearchFilter INSTANCE = new SpacePermissionsSearchFilter();

	public static SpacePermissionsSearchFilter getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean accepts(ContentEntityObject content) {
		PermissionManager permissions = (PermissionManager) ContainerManager.getComponent("permissionManager");
		return permissions.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW,
				SearchManager.spaceOf(content));
	}
}
