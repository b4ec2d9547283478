/* Stand-in for the Confluence host: reads and writes the string properties stored on content. */
package com.atlassian.confluence.core;

public class ContentPropertyManager {

	public String getStringProperty(ContentEntityObject content, String name) {
		return content == null ? null : content.getProperties().getStringProperty(name);
	}

	/** A null value removes the property. */
	public void setStringProperty(ContentEntityObject content, String name, String value) {
		content.getProperties().setStringProperty(name, value);
	}
}
