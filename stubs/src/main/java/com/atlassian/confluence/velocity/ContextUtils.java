/* Stand-in for the Confluence host: a Velocity context as a map. */
package com.atlassian.confluence.velocity;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.context.Context;

public class ContextUtils {

	/** A new map of the context's own keys and values. */
	public static Map<String, Object> toMap(Context context) {
		Map<String, Object> map = new HashMap<>();
		for (Object key : context.getKeys()) {
			map.put(String.valueOf(key), context.get(String.valueOf(key)));
		}
		return map;
	}
}
