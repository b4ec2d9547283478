/*
 * Passes the version string "5.5" to Confluence.isConfluenceVersionAtLeast, so the web item
 * appears on the running instance only when that comparison holds.
 */
package com.bravelix.themepress.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.bravelix.core.confluence.Confluence;

/**
 * Returns true when Confluence is at least version 5.5.
 */
public class ConfluenceVersion5dot5 extends BaseConfluenceCondition {
	@Override
	protected boolean shouldDisplay(WebInterfaceContext context) {
		return Confluence.isConfluenceVersionAtLeast("5.5");
	}
}
