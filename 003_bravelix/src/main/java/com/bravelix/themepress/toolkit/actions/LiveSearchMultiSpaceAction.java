/*
 * Struts action that runs a site search for the posted query, limited to the spaces named in the
 * where parameter, and exposes up to ten hits through getResults. Struts fills queryString, where
 * and liveSearchId from the request. The search builder and search manager must be injected
 * through their setters before execute runs, and execute then chooses between success, error and
 * invalid-query results.
 */
package com.bravelix.themepress.toolkit.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.service.SearchQueryParameters;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.bravelix.core.util.BravelixString;

import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiveSearchMultiSpaceAction extends ConfluenceActionSupport {
	private static final Logger log = LoggerFactory.getLogger(LiveSearchMultiSpaceAction.class);

	private static final String ACTION_RESULT_INVALID_SEARCH_RESULT = "invalidsearchresult";
	/**
	 * Page size: the search is built with offset 0 and this limit, so only the first ten hits are
	 * ever fetched.
	 */
	private static final int MAX_RESULTS = 10;

	private String liveSearchId;
	private String queryString;
	private String where;
	/**
	 * Stays null unless a search ran and returned results, including when the query is blank.
	 */
	private List<SearchResult> results;

	private PredefinedSearchBuilder predefinedSearchBuilder;
	private SearchManager searchManager;

	public String getLiveSearchId() {
		return liveSearchId;
	}

	@StrutsParameter
	public void setLiveSearchId(String id) {
		this.liveSearchId = id;
	}

	public String getQueryString() {
		return queryString;
	}

	@StrutsParameter
	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public String getWhere() {
		return where;
	}

	@StrutsParameter
	public void setWhere(String where) {
		this.where = where;
	}

	public List<SearchResult> getResults() {
		return this.results;
	}

	@Override
	public String execute() throws Exception {
		// An empty or whitespace-only query skips the search and still reports success, leaving
		// results null for the view.
		if (StringUtils.isBlank(queryString))
			return SUCCESS;
		SearchQueryParameters params = new SearchQueryParameters(queryString);
		// The where value is split into space keys, and the HashSet drops any key given twice,
		// e.g. "DOC DOC" restricts the search to one space.
		List<String> spaceKeys = BravelixString.splitCommaOrSpaceSeparated(getWhere());
		params.setSpaceKeys(new HashSet<String>(spaceKeys));
		ISearch search = predefinedSearchBuilder.buildSiteSearch(params, 0, MAX_RESULTS);
		try {
			SearchResults searchResults = searchManager.search(search);
			// A null result set is logged and turned into the generic error result, not an
			// exception.
			if (searchResults == null) {
				log.warn("Failure executing search for term " + queryString); //$NON-NLS-1$
				return ERROR;
			}
			results = searchResults.getAll();
		} catch (IllegalArgumentException iae) {
			log.debug("Invalid search query provided: " + queryString, iae); //$NON-NLS-1$
			return ACTION_RESULT_INVALID_SEARCH_RESULT;
		}
		return SUCCESS;
	}

	// ----------------------------------------------------------------------------------------------------------------//
	// GETTERS AND SETTERS //
	// ----------------------------------------------------------------------------------------------------------------//

	@StrutsParameter
	public void setPredefinedSearchBuilder(PredefinedSearchBuilder builder) {
		this.predefinedSearchBuilder = builder;
	}

	public void setSearchManager(SearchManager searchManager) {
		this.searchManager = searchManager;
	}
}
