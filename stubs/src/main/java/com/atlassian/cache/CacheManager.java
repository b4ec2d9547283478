/*
 * Stand-in for the Confluence host: the host's caches, by name, held in memory by Guava caches
 * that apply each cache's size bound and expiry.
 */
package com.atlassian.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader.InvalidCacheLoadException;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class CacheManager implements CacheFactory {

	protected final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

	@Override
	@SuppressWarnings("unchecked")
	public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
		return (Cache<K, V>) caches.computeIfAbsent(name, n -> new MemoryCache<>(loader, settings));
	}

	protected static class MemoryCache<K, V> implements Cache<K, V> {

		protected final CacheLoader<K, V> loader;
		protected final com.google.common.cache.Cache<K, V> entries;

		protected MemoryCache(CacheLoader<K, V> loader, CacheSettings settings) {
			this.loader = loader;
			CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
			if (settings != null && settings.maxEntries != null) {
				builder.maximumSize(settings.maxEntries);
			}
			if (settings != null && settings.expireAfterAccessMillis != null) {
				builder.expireAfterAccess(settings.expireAfterAccessMillis, TimeUnit.MILLISECONDS);
			}
			if (settings != null && settings.expireAfterWriteMillis != null) {
				builder.expireAfterWrite(settings.expireAfterWriteMillis, TimeUnit.MILLISECONDS);
			}
			this.entries = builder.build();
		}

		/** A loader that gives null leaves the key absent. */
		@Override
		public V get(K key) {
			if (loader == null) {
				return entries.getIfPresent(key);
			}
			try {
				return entries.get(key, () -> loader.load(key));
			} catch (InvalidCacheLoadException ex) {
				return null;
			} catch (ExecutionException | UncheckedExecutionException ex) {
				throw new IllegalStateException("Cache loader failed for " + key, ex.getCause());
			}
		}

		@Override
		public void put(K key, V value) {
			entries.put(key, value);
		}

		@Override
		public void remove(K key) {
			entries.invalidate(key);
		}

		@Override
		public void removeAll() {
			entries.invalidateAll();
		}
	}
}
