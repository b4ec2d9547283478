/*
 * Shows a web item when ThemePress.isThemePress accepts the space from the current context, so the
 * result can differ from space to space.
 */
package com.bravelix.themepress.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.bravelix.themepress.util.ThemePress;

public class ThemePressSpaceCondition extends BaseConfluenceCondition {
	protected boolean shouldDisplay(WebInterfaceContext context) {
		return ThemePress.isThemePress(context.getSpace());
	}
}
