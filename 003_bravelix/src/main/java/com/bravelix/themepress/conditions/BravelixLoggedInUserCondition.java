/*
 * Shows a web item to every user who is logged in, and hides it when Confluence reports the
 * current user as anonymous.
 */
package com.bravelix.themepress.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.bravelix.core.confluence.Confluence;

public class BravelixLoggedInUserCondition extends BaseConfluenceCondition {
	protected boolean shouldDisplay(WebInterfaceContext context) {
		return !Confluence.isAnonymousUser();
	}
}
