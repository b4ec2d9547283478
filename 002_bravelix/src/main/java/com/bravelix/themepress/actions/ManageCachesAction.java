/*
 * Three commands toggle or reset the Theme Press caches. Disabling also resets the development
 * timeout and enabling cancels it. The view can read the current state through getCachesEnabled.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;
import com.bravelix.themepress.designer.ThemeDevelopmentTimeout;
import com.bravelix.themepress.util.ThemePress;

/**
 * Action to enable, disable or reset the Theme Press caches.
 */
public class ManageCachesAction extends ConfluenceActionSupport {

	public String disable() throws Exception {
		ExternalDevelopmentModeSettings.disableCaches();
		// Disabling the caches restarts the development timeout, while enable below cancels it.
		ThemeDevelopmentTimeout.resetTimeout();
		return SUCCESS;
	}

	public String enable() throws Exception {
		ExternalDevelopmentModeSettings.enableCaches();
		ThemeDevelopmentTimeout.cancelTimeout();
		return SUCCESS;
	}

	public String reset() throws Exception {
		ThemePress.resetCaches();
		return SUCCESS;
	}

	public boolean getCachesEnabled() {
		return ExternalDevelopmentModeSettings.cachesEnabled();
	}

}
