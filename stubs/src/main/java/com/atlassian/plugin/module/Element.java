/* Stand-in for the Confluence host: one module's element of a plug-in's descriptor, read by its attributes. */
package com.atlassian.plugin.module;

public interface Element {

	/** The attribute's value, or null when the element does not have it. */
	String attributeValue(String name);
}
