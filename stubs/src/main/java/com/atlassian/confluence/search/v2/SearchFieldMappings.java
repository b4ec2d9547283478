/* Stand-in for the Confluence host: the fields of the search index, by name. */
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.plugins.index.api.mapping.FieldMapping;

public class SearchFieldMappings {

	public static final FieldMapping HANDLE = () -> "handle";
	public static final FieldMapping CONTENT_VERSION = () -> "version";
	public static final FieldMapping TITLE = () -> "title";
	public static final FieldMapping PAGE_URL_PATH = () -> "urlPath";
	public static final FieldMapping SPACE_NAME = () -> "spacename";
	public static final FieldMapping CREATION_DATE = () -> "created";
	public static final FieldMapping CREATOR = () -> "creator";
}
