/* Stand-in for the Confluence host: computes the value of a key that a cache does not hold yet. */
package com.atlassian.cache;

public interface CacheLoader<K, V> {

	V load(K key);
}
