/* Stand-in for the Confluence host: a condition that the site search checks on each piece of content. */
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.core.ContentEntityObject;

public interface SearchQuery {

	boolean matches(ContentEntityObject content);
}
