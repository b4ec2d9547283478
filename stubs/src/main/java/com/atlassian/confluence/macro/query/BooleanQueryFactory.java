/* Stand-in for the Confluence host: collects the queries that a boolean query must match. */
package com.atlassian.confluence.macro.query;

import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.BooleanQuery;

import java.util.ArrayList;
import java.util.List;

public class BooleanQueryFactory {

	protected final List<SearchQuery> must = new ArrayList<>();

	public void addMust(SearchQuery query) {
		must.add(query);
	}

	public BooleanQuery toBooleanQuery() {
		return new BooleanQuery(must, null, null);
	}
}
