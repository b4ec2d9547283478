/*
 * Holds one ThemeProperties per theme name in a Guava cache, created on first use.
 * getThemeProperties loads missing entries and reset drops one or all entries so the next lookup
 * builds fresh ones.
 */
package com.bravelix.themepress.settings;

import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;

public class ThemePropertiesCache {
	protected static Cache<String, ThemeProperties> cache;

	// --------------------------------------------------------------------------------
	// Methods
	// --------------------------------------------------------------------------------

	protected static Cache<String, ThemeProperties> getCache() {
		if (cache == null) {
			cache = CacheBuilder.newBuilder().build(new CacheLoader<String, ThemeProperties>() {
				public ThemeProperties load(String themeName) {
					// Both developer mode and normal mode end with a new ThemeProperties for the
					// requested name.
					ThemeProperties themeProperties = ExternalDevelopmentMode.isDeveloperMode() ? null : new ThemeProperties(themeName);
					return (themeProperties != null ? themeProperties : new ThemeProperties(themeName));
				}

			});
		}
		return cache;
	}

	public synchronized static ThemeProperties getThemeProperties(String themeName)
			throws ExecutionException {
		// The cast holds because getCache builds with a CacheLoader, which yields a LoadingCache;
		// a failed load surfaces as ExecutionException.
		return ((LoadingCache<String, ThemeProperties>) getCache()).get(themeName);
	}

	synchronized protected static void reset(String themeName) {
		getCache().invalidate(themeName);
	}

	synchronized public static void reset() {
		getCache().invalidateAll();
	}

}
