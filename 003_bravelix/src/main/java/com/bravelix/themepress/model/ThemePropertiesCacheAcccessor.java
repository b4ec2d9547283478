/*
 * Gives code outside Spring a static handle to the ThemePropertiesCache that Spring injects
 * through the setter. Until that setter has run, getThemePropertiesCache returns null.
 */
package com.bravelix.themepress.model;

import com.bravelix.themepress.settings.ThemePropertiesCache;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ThemePropertiesCacheAcccessor {
	protected static ThemePropertiesCache themePropertiesCache;

	@Autowired
	public void setPageWrapperCache(ThemePropertiesCache themePropertiesCache) {
		ThemePropertiesCacheAcccessor.themePropertiesCache = themePropertiesCache;
	}

	public static ThemePropertiesCache getThemePropertiesCache() {
		return themePropertiesCache;
	}
}
