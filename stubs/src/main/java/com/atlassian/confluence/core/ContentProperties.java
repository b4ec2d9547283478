/* Stand-in for the Confluence host: the string properties stored on a piece of content. */
package com.atlassian.confluence.core;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class ContentProperties {

	private final Map<String, String> values = new ConcurrentHashMap<>();

	public String getStringProperty(String name) {
		return values.get(name);
	}

	/** The names of the properties stored, in order. */
	public Set<String> getStringPropertyNames() {
		return new TreeSet<>(values.keySet());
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
