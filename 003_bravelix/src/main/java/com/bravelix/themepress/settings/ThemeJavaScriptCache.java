package com.bravelix.themepress.settings;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheFactory;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.bravelix.core.util.BravelixDate;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Caches the compiled javascript for themes
 * 
 *
 */
@Component
public class ThemeJavaScriptCache {

	// Cache

	protected static final String CACHE_NAME = ThemeJavaScriptCache.class.getName()
			+ ".dataCache";

	/**
	 * The cache holds the javascript, which can be delivered quickly
	 * 
	 */
	protected Cache<String, String> cache;

	@Autowired
	public ThemeJavaScriptCache(@ComponentImport CacheFactory cacheFactory) {
		// Entries expire after five hours without access, and at most 50 keys are kept.
		cache = cacheFactory.getCache(CACHE_NAME, null, new CacheSettingsBuilder().remote()
				.replicateViaCopy() //
				.expireAfterAccess(5, TimeUnit.HOURS) //
				.maxEntries(50) //
				.build());
	}
	
	/**
	 * Gets the bundle name (cache key) that corresponds to a theme
	 * 
	 */
	public static String getBundleName(String themeName, String tweaker,
			boolean customCode, boolean skipDesignerSupport) {
		// The key has four bits, for example "Dark~~~t1~~~theme~~~edit", the layout that
		// ThemeJavaScriptCacheHelper parses.
		return themeName + "~~~" + tweaker + "~~~"
				+ (customCode ? CUSTOM_CODE_KEY : BASE_CODE_KEY ) + "~~~" + 
				skipDesignerSupportKey(skipDesignerSupport);
	}

	protected Cache<String, String> getCache() {
		return cache;
	}

	// CompiledAt

	protected long compiledAt = 0;

	public long getCompiledAt() {
		return compiledAt;
	}

	// javascript
	
	/**
	 * Gets the javascript for a cache key, recalculating it when it is not
	 * cached or when development files have changed.
	 * 
	 */
	public String getJavaScript(String cacheKey) {
		ThemeJavaScriptCacheHelper cacheHelper = new ThemeJavaScriptCacheHelper(
				cacheKey, getCompiledAt());
		// A stale key is removed first so that the lookup below misses and recompiles.
		if (cacheHelper.needsUpdate())
			reset(cacheKey);
		String javaScript = getCache().get(cacheKey);
		if (javaScript == null) {
			javaScript = ThemeJavaScriptCacheHelper.calculateJavaScript(cacheKey);
			// compiledAt is a single value for every key, so compiling any key moves the baseline
			// used by needsUpdate for all of them.
			compiledAt = BravelixDate.nowMs();
			getCache().put(cacheKey, javaScript);
		}
		return javaScript;
	}
	
	// Reset
	
	protected void reset(String cacheKey) {
		getCache().remove(cacheKey);
	}
	
	public void reset() {
		getCache().removeAll();
	}
	
	// Constants

	public static final String BASE_CODE_KEY = "base";
	public static final String CUSTOM_CODE_KEY = "theme";

	public static final String DESIGNER_KEY = "designer";
	public static final String EDIT_KEY = "edit";
	
	/**
	 * True maps to "edit" and false to "designer"; the helper treats only "edit" as skip.
	 */
	protected static String skipDesignerSupportKey(boolean skipDesignerSupport) {
		return skipDesignerSupport ? EDIT_KEY : DESIGNER_KEY; 
	}
	
}
