/* Stand-in for the Confluence host: hands out named caches. */
package com.atlassian.cache;

public interface CacheFactory {

	/** The cache of that name, made on first call with the loader (may be null) and settings. */
	<K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
