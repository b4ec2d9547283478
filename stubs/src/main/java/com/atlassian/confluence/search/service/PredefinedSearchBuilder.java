/* Stand-in for the Confluence host: builds the site search for typed words: a text query in the given spaces. */
package com.atlassian.confluence.search.service;

import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.filter.SubsetResultFilter;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.TextQuery;
import com.atlassian.confluence.search.v2.searchfilter.ContentPermissionsSearchFilter;
import com.atlassian.confluence.search.v2.searchfilter.SpacePermissionsSearchFilter;

import java.util.ArrayList;
import java.util.List;

public class PredefinedSearchBuilder {

	/** Words that hold no letter or digit make an IllegalArgumentException. */
	public ISearch buildSiteSearch(SearchQueryParameters parameters, int startIndex, int numberOfResults) {
		List<SearchQuery> must = new ArrayList<>();
		must.add(new TextQuery(parameters.getQuery()));
		if (!parameters.getSpaceKeys().isEmpty()) {
			must.add(new InSpaceQuery(parameters.getSpaceKeys()));
		}
		return new ContentSearch(new BooleanQuery(must, null, null), null,
				ContentPermissionsSearchFilter.getInstance().and(SpacePermissionsSearchFilter.getInstance()),
				new SubsetResultFilter(startIndex, numberOfResults));
	}
}
