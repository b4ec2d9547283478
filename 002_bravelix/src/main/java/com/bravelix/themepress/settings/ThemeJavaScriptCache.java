/*
 * Builds and caches assembled JavaScript per cache key, with no size limit and a fixed 4-hour idle
 * expiry. BravelixThemeSettings decodes each key into a theme name and two flags. A custom-code
 * key holds only the theme's own scripts. Any other key updates the i18n properties and then joins
 * the core list and the plugin scripts. Access goes through synchronized methods.
 */
package com.bravelix.themepress.settings;

import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * The ThemeJavaScriptCache caches the javascript for each theme and the custom
 * changes to a javascript file.
 */

public class ThemeJavaScriptCache {

	protected static Cache<String, String> cache;

	protected static Cache<String, String> getCache() {
		if(cache != null) {
			return cache;
		}

		// Without maximumSize, the entry count is bounded only by the number of distinct keys and
		// by expiry.
		cache = CacheBuilder.newBuilder().expireAfterAccess(4, TimeUnit.HOURS)
				.build(new CacheLoader<String, String>() {

					@Override
					public String load(String cacheKey) {

						String themeName = BravelixThemeSettings.getThemeNameFromCacheKey(cacheKey);
						boolean customCode = BravelixThemeSettings.isCacheKeyForCustomCode(cacheKey);
						boolean skipDesignerSupport = BravelixThemeSettings.isCacheKeySkippingDesignerSupport(cacheKey);

						StringBuilder buffer = new StringBuilder(500000);
						if(customCode) {
							String javascriptFromTheme = ThemeProperties.getThemeProperties(themeName)
									.getJavascriptFiles();
							BravelixThemeSettings.readJavascriptFiles(buffer, javascriptFromTheme, themeName,
									"Theme Custom Code");
						}
						else {

							Map<String, String> i18nPropertiesFiles = BravelixThemeSettings
									.javascriptI18nPropertiesFiles();
							BravelixThemeSettings.updateJavascriptI18nProperties(i18nPropertiesFiles);

							// Designer files are added only when the key does not skip them and
							// design mode is on; for example, a skipping key while designing
							// passes false.
							String javascriptList = BravelixConfigProperties.getJavaScriptFilesList(!skipDesignerSupport
									&& ExternalDevelopmentMode.isDesigning());
							BravelixThemeSettings.readJavascriptFiles(buffer, javascriptList, themeName,
									"Bravelix Theme Press");

							String javascriptFromPlugins = BravelixThemeSettings.javascriptFilesForThemePressPlugins();
							BravelixThemeSettings.readJavascriptFiles(buffer, javascriptFromPlugins, themeName,
									"Third-Party Theme Press Plugin");
						}

						return buffer.toString();
					}
				});
		return cache;
	}

	/**
	 * The cast holds because the cache was built with a CacheLoader; a miss builds the script on
	 * the calling thread.
	 */
	public static synchronized String getJavaScript(String cacheKey)
			throws ExecutionException {
		return ((LoadingCache<String, String>) getCache()).get(cacheKey);
	}

	/**
	 * Drops one key so the next getJavaScript call rebuilds it.
	 */
	protected static synchronized void reset(String cacheKey) {
		getCache().invalidate(cacheKey);
	}

	public static synchronized void reset() {
		getCache().invalidateAll();
	}
}
