/*
 * Shows a web item only when ThemePress.canBlockEditPage accepts the page from the current
 * context; the context's space plays no part.
 */
package com.bravelix.themepress.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.bravelix.themepress.util.ThemePress;

public class EnableBlockEditModeCondition extends BaseConfluenceCondition {
	protected boolean shouldDisplay(WebInterfaceContext context) {
		return ThemePress.canBlockEditPage(context.getPage());
	}
}
