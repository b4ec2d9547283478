/* Stand-in for the Confluence host: queries joined: all "must", none "must not", and one "should" if any are given. */
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class BooleanQuery implements SearchQuery {

	protected final List<SearchQuery> must;
	protected final List<SearchQuery> should;
	protected final List<SearchQuery> mustNot;

	public BooleanQuery(Collection<? extends SearchQuery> must, Collection<? extends SearchQuery> should,
			Collection<? extends SearchQuery> mustNot) {
		this.must = new ArrayList<>(must == null ? List.of() : must);
		this.should = new ArrayList<>(should == null ? List.of() : should);
		this.mustNot = new ArrayList<>(mustNot == null ? List.of() : mustNot);
	}

	public static SearchQuery composeAndQuery(Set<? extends SearchQuery> queries) {
		return new BooleanQuery(queries, null, null);
	}

	/**
	 * This stub checks every clause in memory against the loaded content, whereas Confluence hands
	 * a boolean query to its search index.
	 */
	@Override
	public boolean matches(ContentEntityObject content) {
		return must.stream().allMatch(q -> q.matches(content)) && mustNot.stream().noneMatch(q -> q.matches(content))
				&& (should.isEmpty() || should.stream().anyMatch(q -> q.matches(content)));
	}
}
