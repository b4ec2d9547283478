/* Stand-in for the Confluence host: content in one of the given spaces (an attachment or comment: its page's). */
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.spaces.Space;

import java.util.HashSet;
import java.util.Set;

public class InSpaceQuery implements SearchQuery {

	protected final Set<String> spaceKeys;

	public InSpaceQuery(Set<String> spaceKeys) {
		this.spaceKeys = new HashSet<>(spaceKeys);
	}

	@Override
	public boolean matches(ContentEntityObject content) {
		Space space = SearchManager.spaceOf(content);
		return space != null && spaceKeys.contains(space.getKey());
	}
}
