/*
 * Runs a site search for the request's query string, limited to the space keys in where, and
 * exposes at most ten hits through getResults. The search builder and search manager have to be
 * set through their setters before execute runs. execute builds query parameters, turns them into
 * a search, runs it and maps the outcome to an action result: SUCCESS for a blank query or a
 * completed search, ERROR when the manager returns no results object, and invalidsearchresult when
 * running the search throws IllegalArgumentException. liveSearchId is only stored and read back;
 * execute does not use it.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
Live search limited to the spaces given in the "where" parameter.
*/

public class LiveSearchMultiSpaceAction extends ConfluenceActionSupport {

	private static final Logger log = LoggerFactory.getLogger(LiveSearchMultiSpaceAction.class);

	/**
	 * Action result returned when running the search throws IllegalArgumentException, kept apart
	 * from the generic ERROR result.
	 */
	private static final String ACTION_RESULT_INVALID_SEARCH_RESULT = "invalidsearchresult";

	/**
	 * Passed as the page size, with a start offset of 0, so only the first ten hits are fetched.
	 */
	private static final int MAX_RESULTS = 10;

	private String liveSearchId;
	private String queryString;
	private String where;
	/**
	 * Stays null until a search completes, so after a blank query or a failed search getResults
	 * returns null.
	 */
	private List<SearchResult> results;
	private PredefinedSearchBuilder predefinedSearchBuilder;
	private SearchManager searchManager;

	public String getLiveSearchId() {
		return liveSearchId;
	}

	public void setLiveSearchId(String liveSearchId) {
		this.liveSearchId = liveSearchId;
	}

	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public List<SearchResult> getResults() {
		return results;
	}

	public String execute() throws Exception {
		// Check that there is a query string
		if (StringUtils.isBlank(queryString)) {
			// A blank or whitespace-only query skips the search entirely, yet still reports
			// SUCCESS with results left null.
			return SUCCESS;
		}

		SearchQueryParameters params = new SearchQueryParameters(queryString);

		// SPACE FILTER
		// Restrict the search to the spaces listed in "where"
		List<String> spaceKeys = BravelixString.splitCommaOrSpaceSeparated(getWhere());
		// The HashSet drops repeated keys, so a where value that names one space twice searches
		// that space once.
		params.setSpaceKeys(new HashSet<>(spaceKeys));

		// Create the search
		ISearch search = this.predefinedSearchBuilder.buildSiteSearch(params, 0, MAX_RESULTS);

		// An invalid query may be rejected when running the search
		try {
			// Run the query
			SearchResults searchResults = this.searchManager.search(search);

			// A null results object is logged and reported as ERROR, not as SUCCESS with an empty
			// list.
			if (searchResults == null) {
				log.warn("Failure executing search for term " + queryString);
				return ERROR;
			}

			// Store the order list of search results
			this.results = searchResults.getAll();

			return SUCCESS;
		} catch (IllegalArgumentException iae) {
			// Invalid query text is logged only at debug level, with the exception attached, and
			// mapped to the invalidsearchresult outcome.
			log.debug("Invalid search query provided: " + queryString, iae);
			return ACTION_RESULT_INVALID_SEARCH_RESULT;
		}
	}

	public void setPredefinedSearchBuilder(PredefinedSearchBuilder predefinedSearchBuilder) {
		this.predefinedSearchBuilder = predefinedSearchBuilder;
	}

	public void setSearchManager(SearchManager searchManager) {
		this.searchManager = searchManager;
	}

}
