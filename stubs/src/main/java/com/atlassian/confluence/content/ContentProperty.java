/* Stand-in for the Confluence host: one string property stored on a piece of content. */
package com.atlassian.confluence.content;

public class ContentProperty {

	private final String name;
	private final String stringValue;

	public ContentProperty(String name, String stringValue) {
		this.name = name;
		this.stringValue = stringValue;
	}

	public String getName() {
		return name;
	}

	public String getStringValue() {
		return stringValue;
	}
}
