/*
 * Stand-in for the Confluence host: the settings store, holding values by key within each
 * context (global or one space), in memory. A value set in one context is seen in no other.
 */
package com.atlassian.bandana;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class BandanaManager {

	protected final Map<String, Map<String, Object>> contexts = new ConcurrentHashMap<>();

	protected Map<String, Object> values(BandanaContext context) {
		return contexts.computeIfAbsent(context.getContextKey(), k -> new ConcurrentHashMap<>());
	}

	public Object getValue(BandanaContext context, String key) {
		return key == null ? null : values(context).get(key);
	}

	/** A null value removes the key. */
	public void setValue(BandanaContext context, String key, Object value) {
		if (value == null) {
			removeValue(context, key);
		} else {
			values(context).put(key, value);
		}
	}

	public void removeValue(BandanaContext context, String key) {
		if (key != null) {
			values(context).remove(key);
		}
	}

	/** Every key and value of the context, ordered by key. */
	public Map<String, Object> getValues(BandanaContext context) {
		return new TreeMap<>(values(context));
	}
}
