/* Stand-in for the Confluence host: a search of the site's content. */
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.search.v2.filter.SubsetResultFilter;

public class ContentSearch implements ISearch {

	protected final SearchQuery query;
	protected final SearchSort sort;
	protected final SearchFilter searchFilter;
	protected final SubsetResultFilter resultFilter;

	public ContentSearch(SearchQuery query, SearchSort sort, SearchFilter searchFilter, SubsetResultFilter resultFilter) {
		this.query = query;
		this.sort = sort;
		this.searchFilter = searchFilter;
		this.resultFilter = resultFilter;
	}

	@Override
	public SearchQuery getQuery() {
		return query;
	}

	@Override
	public SearchSort getSort() {
		return sort;
	}

	@Override
	public SearchFilter getSearchFilter() {
		return searchFilter;
	}

	@Override
	public SubsetResultFilter getResultFilter() {
		return resultFilter;
	}
}
