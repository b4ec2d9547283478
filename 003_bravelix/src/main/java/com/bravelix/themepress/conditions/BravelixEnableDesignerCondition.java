/*
 * Shows a web item only when ThemePress.isDesignerEnabled returns true for the space and page
 * taken from the current web interface context.
 */
package com.bravelix.themepress.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.bravelix.themepress.util.ThemePress;

public class BravelixEnableDesignerCondition extends BaseConfluenceCondition {
	protected boolean shouldDisplay(WebInterfaceContext context) {
		return ThemePress.isDesignerEnabled(context.getSpace(),
				context.getPage());
	}
}
