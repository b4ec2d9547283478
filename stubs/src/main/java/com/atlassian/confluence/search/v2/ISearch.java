/* Stand-in for the Confluence host: a search to run: query, filter, order and the slice of results wanted. */
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.search.v2.filter.SubsetResultFilter;

public interface ISearch {

	SearchQuery getQuery();

	/** Null for the search's own order: most recently changed first. */
	SearchSort getSort();

	/** Null for none. */
	SearchFilter getSearchFilter();

	/** Null for every result. */
	SubsetResultFilter getResultFilter();
}
