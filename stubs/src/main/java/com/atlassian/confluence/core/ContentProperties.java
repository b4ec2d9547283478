/* Stand-in for the Confluence host: the string properties stored on a piece of content. */
package com.atlassian.confluence.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentProperties {

	private final Map<String, String> values = new ConcurrentHashMap<>();

	public String getStringProperty(String name) {
		return values.get(name);
	}

	/** A null value removes the property. */
	public void setStringProperty(String name, String value) {
		if (value == null) {
			values.remove(name);
		} else {
			values.put(name, value);
		}
	}
}
