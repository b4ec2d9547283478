/* Stand-in for the Confluence host: a named cache of values by key. */
package com.atlassian.cache;

public interface Cache<K, V> {

	/** The value held for the key; a cache with a loader loads a missing one, else null. */
	V get(K key);

	void put(K key, V value);

	void remove(K key);

	void removeAll();
}
