package com.bravelix.themepress.model;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.SafeId;

import jakarta.annotation.Nonnull;

/**
 * Returns a unique ID that can be used by the browser tweaker to see whether or not it has been
 * applied to the current page.
 * 
 * The cache only remembers 50 tweakers.
 */
public class BrowserTweakerCache
{
	/**
	 * No expiry is set, so an ID lasts until evicted beyond 50 entries or reset.
	 */
	protected static CacheSettings cacheSettings = new CacheSettingsBuilder().remote()
		.maxEntries(50).build();

	protected static Cache<String, String> cache;

	protected static Cache<String, String> getCache()
	{
		if (cache == null)
		{
			cache = Confluence.getCacheManager().getCache("Bravelix Theme Press Browser Tweaker",
				new BrowserTweakerCacheLoader(), cacheSettings);
		}
		return cache;
	}

	/**
	 * The first call for a key makes a new ID through the loader; later calls return that ID until
	 * it is evicted or reset.
	 */
	public static synchronized String getTweaker(String key)
	{
		return getCache().get(key);
	}

	/**
	 * The current tweaker of the key as a string, made as by getTweaker if the key has none yet.
	 */
	public static String getTweakerString(String key)
	{
		return String.valueOf(getTweaker(key));
	}

	public static void reset()
	{
		getCache().removeAll();
	}

	public static void reset(String key)
	{
		getCache().remove(key);
	}

	protected static class BrowserTweakerCacheLoader implements CacheLoader<String, String>
	{
		@Nonnull
		@Override
		public String load(@Nonnull final String cacheKey)
		{
			return SafeId.globalSafeId();
		}
	}
}
