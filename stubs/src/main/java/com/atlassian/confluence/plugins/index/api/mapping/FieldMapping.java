/* Stand-in for the Confluence host: a field of the search index. */
package com.atlassian.confluence.plugins.index.api.mapping;

public interface FieldMapping {

	String getName();
}
