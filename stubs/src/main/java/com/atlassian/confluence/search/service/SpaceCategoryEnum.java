/* Stand-in for the Confluence host: the kinds of spaces a search can be limited to. */
package com.atlassian.confluence.search.service;

public enum SpaceCategoryEnum {
	GLOBAL, PERSONAL
}
