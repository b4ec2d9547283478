/* Stand-in for the Confluence host: a key and its caption, as an HTML option shows them. */
package com.atlassian.confluence.util;

public class HTMLPairType {
	private final String key;
	private final String value;

	public HTMLPairType(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
