/*
 * Builds and caches the combined CSS text for each cache key, where BravelixThemeSettings decodes
 * a key into a theme name and a media type. On a miss, the loader joins three layers in order: the
 * Theme Press core list for that media type, the plugin CSS and the theme's own files. Each layer
 * is rendered with one Velocity context built from the theme properties, and declarations left
 * empty are then removed. The cache is created lazily with at most 50 entries, and all public
 * access goes through synchronized methods.
 */
package com.bravelix.themepress.settings;

import com.bravelix.core.develop.ExternalDevelopmentModeSettings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.velocity.context.Context;

/**
 * The ThemeCssCache caches the css for each theme variation including the custom
 * changes to a css file. Note that the cache key is not simply themeName; it
 * also includes the media type (all, edit or print)
 */

public class ThemeCssCache {

	protected static Cache<String, String> cache;

	protected static Cache<String, String> getCache() {
		if(cache != null) {
			return cache;
		}
		// Entries expire after 5 idle hours when ExternalDevelopmentModeSettings.cachesEnabled()
		// is true, else after 5 minutes; the unit is fixed when the cache is built.
		cache = CacheBuilder.newBuilder().maximumSize(50)
				.expireAfterAccess(5,
						ExternalDevelopmentModeSettings.cachesEnabled() ? TimeUnit.HOURS : TimeUnit.MINUTES)
				.build(new CacheLoader<String, String>() {

					@Override
					public String load(String cacheKey) {

						String themeName = BravelixThemeSettings.getThemeNameFromCacheKey(cacheKey);
						String mediaType = BravelixThemeSettings.getMediaTypeFromCacheKey(cacheKey);
						ThemeProperties themeProperties = ThemeProperties.getThemeProperties(themeName);
						// Only "print" and "edit", in any case, are special; any other media type
						// is treated as "all".
						boolean printMedia = "print".equalsIgnoreCase(mediaType);
						boolean editMedia = "edit".equalsIgnoreCase(mediaType);

						String cssList;
						if(printMedia) {
							cssList = BravelixConfigProperties.getCssPrintFilesList();
						}
						else if(editMedia) {
							cssList = BravelixConfigProperties.getCssEditFilesList();
						}
						else {
							cssList = BravelixConfigProperties.getCssAllFilesList();
						}
						String cssFilesForThemePressPlugins = BravelixThemeSettings
								.cssFilesForThemePressPlugins(mediaType);
						// Edit media keeps this empty, so only core and plugin CSS is read for it.
						String cssFilesFromTheme = "";
						if(printMedia) {
							cssFilesFromTheme = themeProperties.getCssFilesForPrintMedia();
						}
						else if(editMedia) {
							// none for edit
						}
						else {
							cssFilesFromTheme = themeProperties.getCssFilesForAllMedia();
						}

						StringBuilder buffer = new StringBuilder(500000);
						Context velocityContext = BravelixThemeSettings.getCSSVelocityContext(themeProperties);
						// Order matters: later rules of equal specificity win in CSS, so the
						// plugin CSS can override the core CSS and the theme code can override
						// both.
						BravelixThemeSettings.readCssFiles(buffer, cssList, themeName, velocityContext,
								"Bravelix Theme Press");
						BravelixThemeSettings.readCssFiles(buffer, cssFilesForThemePressPlugins, themeName,
								velocityContext, "Third-Party Theme Press Plugin");
						// After the theme code is read, the text is filtered, e.g. "a { color: ;
						// margin: 0 }" becomes "a {margin: 0 }", and "color: $v1 $v2;" is removed
						// whole.
						BravelixThemeSettings.readCssFiles(buffer, cssFilesFromTheme, themeName, velocityContext,
								"Theme Custom Code");

						// Remove declarations with an empty value: "color: ;"
						return buffer.toString().replaceAll("\\s*[a-zA-Z-]+\\s*:\\s*;\\s*", "")
								// Remove declarations whose value is only unresolved variables: "color: $v1;"
								.replaceAll("\\s*[a-zA-Z-]+\\s*:\\s*(\\$[a-zA-Z.]+\\s*)+;\\s*", "");
					}
				});
		return cache;
	}

	/**
	 * The cast holds because the cache was built with a CacheLoader; a miss runs load() on the
	 * calling thread.
	 */
	public static synchronized String getCSS(String cacheKey)
			throws ExecutionException {
		return ((LoadingCache<String, String>) getCache()).get(cacheKey);
	}

	/**
	 * Drops one key, so the next getCSS for it rebuilds from the current files.
	 */
	protected static synchronized void reset(String cacheKey) {
		getCache().invalidate(cacheKey);
	}

	public static synchronized void reset() {
		getCache().invalidateAll();
	}
}
