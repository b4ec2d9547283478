/*
 * Finds the theme name chosen for the context's space, loads that theme's ThemeProperties, and
 * shows the web item when those properties allow the Confluence header for anonymous visitors. The
 * current user plays no part in this check.
 */
package com.bravelix.themepress.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.settings.ThemeProperties;

public class ShowConfluenceHeaderToAnonymousCondition extends
		BaseConfluenceCondition {
	protected boolean shouldDisplay(WebInterfaceContext context) {
		return ThemeProperties.getThemeProperties(
				BravelixThemeSettings.getThemeName(context.getSpace()))
				.headerAllowedForAnonymous();
	}
}
