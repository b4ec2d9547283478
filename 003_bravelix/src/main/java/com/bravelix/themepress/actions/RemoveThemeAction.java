/*
 * Removes the theme plugin named by the request, then resets the ThemePress caches; validate
 * records a permission error when the caller has no access to that theme.
 */
package com.bravelix.themepress.actions;

import com.bravelix.themepress.designer.ThemePluginAccess;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.util.ThemePress;

/**
 * Remove theme plugin action.
 */
public class RemoveThemeAction
	extends ThemePressActionSupport {

	public String execute()
		throws Exception {

		try {
			ThemePlugin.removePlugin(getThemeName());
		}
		catch (Exception e) {
			// A failed removal returns ERROR before the cache reset, with the exception message
			// shown as an action error.
			addActionError(e.getMessage());
			return ERROR;
		}
		ThemePress.resetCaches();
		return SUCCESS;
	}

	@Override
	public void validate() {
		super.validate();
		if (!ThemePluginAccess.hasThemeAccess(getThemeName())) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}
}
