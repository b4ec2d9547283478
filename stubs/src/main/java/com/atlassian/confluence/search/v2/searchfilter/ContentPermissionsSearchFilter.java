/*
 * Stand-in for the Confluence host: keeps the content whose page restrictions let the current user see it.
 * The site's view checks are not joined to search yet, so every piece of content passes.
 */
package com.atlassian.confluence.search.v2.searchfilter;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.v2.SearchFilter;

public class ContentPermissionsSearchFilter implements SearchFilter {

	protected static final ContentPermissionsSearchFilter INSTANCE = new ContentPermissionsSearchFilter();

	public static ContentPermissionsSearchFilter getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean accepts(ContentEntityObject content) {
		return true;
	}
}
