/*
 * Records the first moment each session id is seen, so a license warning can be held back. The
 * loader stores the current time in milliseconds, and the shared cache is created on first use. An
 * entry expires two minutes after its last access, and the cache holds at most 100 entries.
 */
package com.bravelix.themepress.license;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.bravelix.core.confluence.Confluence;

import jakarta.annotation.Nonnull;

import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class LicenseBugCache
{
	protected static Cache<String, Long> cache;

	protected static CacheSettings cacheSettings = new CacheSettingsBuilder().remote()
		.expireAfterAccess(2, TimeUnit.MINUTES).maxEntries(100).build();

	protected static Cache<String, Long> getCache()
	{
		if (cache == null)
		{
			cache = Confluence.getCacheManager()
				.getCache("Bravelix Theme Press Defer License Warning",
					new LicenseBugCacheLoader(), cacheSettings);
		}
		return cache;
	}

	/**
	 * Example: the loader stores 1000 and a call at 1000 gives an age of 0, so the result is
	 * false; a later call at 1500 gives 500, so the result is true.
	 */
	public static boolean doNotBug(String sessionId) throws ExecutionException
	{
		// time elapsed since the session was first seen by the cache
		long age = (new Date().getTime()) - (Long) getCache().get(sessionId);
		return age > 0;
	}

	/**
	 * Clears every session's timestamp, so each session's next check counts from a new first
	 * sighting.
	 */
	public static void reset()
	{
		getCache().removeAll();
	}

	protected static class LicenseBugCacheLoader implements CacheLoader<String, Long>
	{
		@Nonnull
		@Override
		public Long load(@Nonnull final String sessionId)
		{
			return (new Date()).getTime();
		}
	}
}
