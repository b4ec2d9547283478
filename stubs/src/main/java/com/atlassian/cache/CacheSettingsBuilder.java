/*
 * Stand-in for the Confluence host: builds cache settings. A single-node host keeps every cache
 * in memory, so remote() and replicateViaCopy() change nothing.
 */
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {

	protected Integer maxEntries;
	protected Long expireAfterAccessMillis;
	protected Long expireAfterWriteMillis;

	public CacheSettingsBuilder remote() {
		return this;
	}

	public CacheSettingsBuilder replicateViaCopy() {
		return this;
	}

	public CacheSettingsBuilder maxEntries(int maxEntries) {
		this.maxEntries = maxEntries;
		return this;
	}

	public CacheSettingsBuilder expireAfterAccess(long duration, TimeUnit unit) {
		this.expireAfterAccessMillis = unit.toMillis(duration);
		return this;
	}

	public CacheSettingsBuilder expireAfterWrite(long duration, TimeUnit unit) {
		this.expireAfterWriteMillis = unit.toMillis(duration);
		return this;
	}

	public CacheSettings build() {
		return new CacheSettings(maxEntries, expireAfterAccessMillis, expireAfterWriteMillis);
	}
}
