/*
 * Prunes an on-disk cache laid out as root, then theme, then entry, where entry names are read as
 * millisecond timestamps. The no-argument reset deletes two legacy cache directories, then passes
 * each theme directory, with that theme's current tweaker string, to the per-theme reset. The
 * per-theme reset deletes entries older than five minutes, sparing the given tweaker and names
 * that parse to 0.
 */
package com.bravelix.themepress.settings;

import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixNumber;
import com.bravelix.themepress.model.BrowserTweakerCache;

import java.io.File;
import java.util.Date;
import java.util.concurrent.ExecutionException;

public class ThemeCache {
	protected static final String CACHE_DIR = "theme_cache";
	protected static final String LEGACY_CSS_CACHE_DIR = "css_cache";
	protected static final String LEGACY_JS_CACHE_DIR = "js_cache";
	protected static final String KEY_DELIMITER = "_";
	//5 minutes
	protected static final long CACHE_TIME_LIMIT = 1000 * 60 * 5;

	protected static File cacheLocation() {
		return BravelixFile.getBravelixFile(CACHE_DIR);
	}

	protected static File cacheLocation(String themeName) {
		return new File(cacheLocation(), themeName);
	}

	protected static File cacheLocation(String themeName, String tweaker) {
		return new File(cacheLocation(themeName), tweaker);
	}

	public static void reset() throws ExecutionException {
		File legacyCssCache = BravelixFile.getBravelixFile(LEGACY_CSS_CACHE_DIR);
		if (legacyCssCache.exists()) {
			BravelixFile.removeFile(legacyCssCache);
		}
		File legacyJavaScriptCache = BravelixFile.getBravelixFile(LEGACY_JS_CACHE_DIR);
		if (legacyJavaScriptCache.exists()) {
			BravelixFile.removeFile(legacyJavaScriptCache);
		}
		// A cache root that was never created ends the reset before any listing.
		if (!cacheLocation().exists()) {
			return;
		}
		for (File themeDir : cacheLocation().listFiles()){
			String themeName = themeDir.getName();
			String currentTweaker = BrowserTweakerCache.getTweakerString(themeName);
			reset(themeName, currentTweaker);
		}
	}
	
	public static void reset(String themeName, String saveTweaker) {
		File themeDir = cacheLocation(themeName);
		// Entries at or after this cutoff count as recent; for example at now 1,000,000 the cutoff
		// is 700,000, so entry 800,000 stays and 600,000 is removed.
		long limit = (new Date()).getTime() - CACHE_TIME_LIMIT;
		File[] versionDirs = themeDir.listFiles();
		// listFiles gives null when the theme directory is absent, so there is nothing to prune.
		if (versionDirs == null) {
			return;
		}
		for (File versionDir : versionDirs){
			String versionString = versionDir.getName();
			long version = BravelixNumber.longValue(versionString);
			// keep non version entries, the saved tweaker and recent entries
			boolean skip = (version == 0) 
				|| (versionString.equals(saveTweaker))
				|| (version >= limit);
			if (skip){
				continue;
			}
			File cacheLocation = cacheLocation(themeName, versionString);
			// Removals of the same location share one lock: the interned path string.
			synchronized (cacheLocation.getAbsolutePath().intern()) {
				BravelixFile.removeFile(cacheLocation);
			}
		}
	}

}
