/*
 * Shows a web item whenever ThemePress.isThemePress3Enabled returns true; that call takes no
 * argument, so the context's page and space play no part.
 */
package com.bravelix.themepress.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.bravelix.themepress.util.ThemePress;

public class ThemePress3FeaturesEnabledCondition extends BaseConfluenceCondition {
	protected boolean shouldDisplay(WebInterfaceContext context) {
		return ThemePress.isThemePress3Enabled();
	}
}
