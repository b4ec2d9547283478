/*
 * Shows a web item when ThemePress.isThemePressSiteTheme holds; the check is global and ignores
 * the context's space and page.
 */
package com.bravelix.themepress.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.bravelix.themepress.util.ThemePress;

public class ThemePressGlobalCondition extends BaseConfluenceCondition {
	protected boolean shouldDisplay(WebInterfaceContext context) {
		return ThemePress.isThemePressSiteTheme();
	}
}
