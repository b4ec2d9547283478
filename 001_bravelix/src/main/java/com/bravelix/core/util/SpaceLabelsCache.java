/*
 * Caches each space's team labels as one delimited string, keyed by space key. A miss loads them
 * through the cache loader, and each entry expires one minute after it is written. getSpaceLabels
 * always goes through getCache, which builds the shared static cache on its first call.
 */
package com.bravelix.core.util;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.util.LabelUtil;
import com.bravelix.core.confluence.Confluence;

import java.util.concurrent.TimeUnit;

public class SpaceLabelsCache {

	protected static Cache<String, String> cache;
	protected static CacheSettings cacheSettings = new CacheSettingsBuilder()
			.remote().expireAfterWrite(1, TimeUnit.MINUTES).build();

	protected static Cache<String, String> getCache() {
		// The cache is built on the first call, and later calls reuse the static field.
		if (cache == null) {
			cache = Confluence.getCacheManager().getCache(
					Confluence.getText("Bravelix Space Labels Cache"),
					new CacheLoader<String, String>() {

						// Runs only on a cache miss, and its result is stored under spaceKey.
						public String load(String spaceKey) {
							return LabelUtil.convertToDelimitedString(Confluence
									.getSpaceLabelManager()
									.getTeamLabelsOnSpace(spaceKey));
						}
					}, cacheSettings);
		}
		return cache;
	}

	public static String getSpaceLabels(String spaceKey) {
		return getCache().get(spaceKey);
	}

}
