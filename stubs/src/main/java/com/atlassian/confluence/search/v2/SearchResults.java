/* Stand-in for the Confluence host: the slice of results that a search returned. */
package com.atlassian.confluence.search.v2;

import java.util.List;

public interface SearchResults extends Iterable<SearchResult> {

	List<SearchResult> getAll();

	int size();

	/** How many results the search found before it was cut to the slice asked for. */
	int getUnfilteredResultsCount();
}
