/*
 * Shows a web item only to users who hold ADMINISTER permission on the context's space, as checked
 * by Confluence.hasPermission; unlike its sibling conditions, shouldDisplay is public here.
 */
package com.bravelix.themepress.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.security.Permission;
import com.bravelix.core.confluence.Confluence;

public class SpaceAdministratorCondition extends BaseConfluenceCondition {
	public boolean shouldDisplay(WebInterfaceContext context) {
		return Confluence.hasPermission(Permission.ADMINISTER,
				context.getSpace());
	}
}
