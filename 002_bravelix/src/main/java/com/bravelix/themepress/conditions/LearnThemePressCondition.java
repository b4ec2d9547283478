/*
 * Hides the guarded web item while the user is in the admin console and shows it everywhere else;
 * the context is unused.
 */
package com.bravelix.themepress.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.bravelix.core.confluence.Confluence;

public class LearnThemePressCondition extends BaseConfluenceCondition {

	protected boolean shouldDisplay(WebInterfaceContext context) {
		return !Confluence.isViewingAdminConsole();
	}
}
