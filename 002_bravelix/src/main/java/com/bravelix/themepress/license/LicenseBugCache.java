/*
 * Remembers, per session id, when that session was first looked up, so callers can tell a first
 * request from a repeat. A lookup in the same millisecond as the first gives age 0 and false.
 * Later lookups give true until the entry expires two minutes after it was written, and then the
 * next lookup starts over.
 */
package com.bravelix.themepress.license;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class LicenseBugCache {

	protected static Cache<String, Long> cache;

	protected static Cache<String, Long> getCache() {
		// Built lazily on first use; the loader stores the current time in milliseconds for a
		// session id that has no entry.
		if (cache == null) {
			cache = CacheBuilder
					.newBuilder()
					.expireAfterWrite(2, TimeUnit.MINUTES)
					.build(new CacheLoader<String, Long>() {
						@Override
						public Long load(String sessionId) {
							return new Date().getTime();
						}
					});

		}
		return cache;
	}

	public static boolean doNotBug(String sessionId) throws ExecutionException {
		long age = new Date().getTime() - getCache().get(sessionId);
		return age > 0;
	}

	public static void reset() {
		getCache().invalidateAll();
	}

}
