package com.bravelix.themepress.settings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Allows access to the {@link ThemeJavaScriptCache}
 * 
 *
 */
@Component
public class ThemeJavaScriptCacheAcccessor {

	/**
	 * This is static so that code outside Spring can reach the instance; it stays null until
	 * Spring calls the setter.
	 */
	protected static ThemeJavaScriptCache themeJavaScriptCache;

	/**
	 * Sets the theme javascript cache. Called by Spring dependency injection.
	 * 
	 */
	@Autowired
	public void setThemeJavaScriptCache(ThemeJavaScriptCache themeJavaScriptCache) {
		// Writes the shared static field, so the most recent injection wins.
		ThemeJavaScriptCacheAcccessor.themeJavaScriptCache = themeJavaScriptCache;
	}

	/**
	 * Gets the javascript cache.
	 * 
	 */
	public static ThemeJavaScriptCache getThemeJavaScriptCache() {
		return themeJavaScriptCache;
	}

}
