/*
 * Switches external development-mode caching and ties a timeout to it. Disabling caches resets the
 * timeout, enabling them cancels it, and getCachesEnabled reports the current setting.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;
import com.bravelix.themepress.designer.ThemeDevelopmentTimeout;

public class ManageCachesAction extends ConfluenceActionSupport {
	public String disable() throws Exception {
		ExternalDevelopmentModeSettings.disableCaches();
		ThemeDevelopmentTimeout.resetTimeout();
		return SUCCESS;
	}

	public String enable() throws Exception {
		ExternalDevelopmentModeSettings.enableCaches();
		ThemeDevelopmentTimeout.cancelTimeout();
		return SUCCESS;
	}

	public boolean getCachesEnabled() {
		return ExternalDevelopmentModeSettings.cachesEnabled();
	}
}
