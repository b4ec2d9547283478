/* Stand-in for the Confluence host: the string properties stored on a piece of content. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.content.ContentProperty;

import java.util.ArrayList;
import java.util.List;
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

	/** Every property stored, by name. */
	public List<ContentProperty> asList() {
		List<ContentProperty> properties = new ArrayList<>();
		for (String name : getStringPropertyNames()) {
			properties.add(new ContentProperty(name, values.get(name)));
		}
		return properties;
	}
}
