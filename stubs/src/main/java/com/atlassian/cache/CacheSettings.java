/* Stand-in for the Confluence host: how a cache bounds and expires its entries (null: no bound). */
package com.atlassian.cache;

public class CacheSettings {

	final Integer maxEntries;
	final Long expireAfterAccessMillis;
	final Long expireAfterWriteMillis;

	CacheSettings(Integer maxEntries, Long expireAfterAccessMillis, Long expireAfterWriteMillis) {
		this.maxEntries = maxEntries;
		this.expireAfterAccessMillis = expireAfterAccessMillis;
		this.expireAfterWriteMillis = expireAfterWriteMillis;
	}
}
