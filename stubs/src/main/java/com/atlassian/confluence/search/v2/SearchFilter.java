/* Stand-in for the Confluence host: a filter that the site search applies to the content its query matched. */
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.core.ContentEntityObject;

public interface SearchFilter {

	boolean accepts(ContentEntityObject content);

	/** A filter that lets through what both filters let through. */
	default SearchFilter and(SearchFilter other) {
		return content -> accepts(content) && (other == null || other.accepts(content));
	}
}
