/* Stand-in for the Confluence host: what a person typed into the site search, and the spaces to search in. */
package com.atlassian.confluence.search.service;

import java.util.HashSet;
import java.util.Set;

public class SearchQueryParameters {

	protected final String query;
	protected Set<String> spaceKeys = new HashSet<>();

	public SearchQueryParameters(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}

	public Set<String> getSpaceKeys() {
		return spaceKeys;
	}

	/** None for every space. */
	public void setSpaceKeys(Set<String> spaceKeys) {
		this.spaceKeys = spaceKeys == null ? new HashSet<>() : spaceKeys;
	}
}
