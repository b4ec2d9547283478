/*
 * Shows its web item everywhere except while Confluence reports that the current request is
 * viewing the admin console.
 */
package com.bravelix.themepress.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.bravelix.core.confluence.Confluence;

public class LearnThemePressCondition extends BaseConfluenceCondition {
	protected boolean shouldDisplay(WebInterfaceContext context) {
		return (!Confluence.isViewingAdminConsole());
	}
}
