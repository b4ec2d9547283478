/*
 * Serves one batch of an infinite scroller. Struts fills the query settings and the paging offset
 * through the annotated setters. execute then runs a single content search that combines space or
 * category filters, content types, required labels, a skip/count window and a sort order. Each
 * hit, except those from the themepressdefault space, is loaded by its handle, rendered, and added
 * to nextBatch as an entity and HTML pair. skipResults then moves past the hits just read, and a
 * search that Confluence rejects ends in a JSON error and the ERROR result.
 */
package com.bravelix.themepress.topictree.actions;

import com.atlassian.confluence.core.persistence.AnyTypeDao;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchFieldNames;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.actions.BravelixActionSupport;
import com.bravelix.themepress.topictree.model.ContentSearch;
import com.bravelix.themepress.topictree.model.InfiniteScroller;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class LoadInfiniteScrollerAction extends BravelixActionSupport {

	/**
	 * Loads the full entity behind each search hit; it must be set before execute reaches
	 * renderSearchResults.
	 */
	protected AnyTypeDao anyTypeDao;

	/**
	 * Offset into the search results. It is read for the subset window and advanced after
	 * rendering.
	 */
	protected int skipResults;

	/**
	 * Batch size, 10 unless the request supplies another value, which is passed unchanged into the
	 * subset filter.
	 */
	protected int itemsPerFetch = 10;

	protected String labels;

	protected String labelNames;

	protected String order;

	protected boolean includePages;

	protected boolean includeBlogposts;

	protected boolean includeFiles;

	protected boolean showSpaceNames;

	protected boolean showCreator;

	protected boolean showCreateDate;

	protected String spaceFilter;

	protected String spaceKeysOrCategories;

	/**
	 * Pairs of [content entity, rendered HTML], created on first use by getNextBatch.
	 */
	protected List<List<Object>> nextBatch;

	@Override
	public String execute() throws Exception {
		SearchResults searchResults;
		try {
			// spaceFilter is handed to both the category query and the space query, together with
			// the comma-split spaceKeysOrCategories and the current space key, which the base
			// class may derive from pageId.
			searchResults = ContentSearch.searchByLabel(
				getFieldsToFetch(),
				// include space categories
				ContentSearch.spaceCategoryQuery(getSpaceFilter()),
				// include spaces
				ContentSearch.inSpaceQuery(getSpaceFilter(),
					BravelixString.splitCommaSeparated(getSpaceKeysOrCategories()),
					getSpaceKey()),
				// include pages, blogposts and files
				ContentSearch.contentTypeQuery(isIncludePages(),
					isIncludeBlogposts(), isIncludeFiles()),
				// must have all these labels
				ContentSearch.labelsQuery(BravelixString
					.splitCommaSeparated(getLabels())),
				// skip results
				ContentSearch.subsetResultFilter(getSkipResults(),
					getItemsPerFetch()),
				// sort results
				ContentSearch.searchSort(getOrder()));
		} catch (InvalidSearchException ise) {
			// The same localized text goes into the action errors (with the exception) and into
			// the JSON result.
			addActionError(Confluence.getText("contentbylabel.error.run-search"),
				ise);
			setJSONError(Confluence.getText("contentbylabel.error.run-search"));
			return ERROR;
		}
		renderSearchResults(searchResults);
		return SUCCESS_KEY;
	}

	public AnyTypeDao getAnyTypeDao() {
		return anyTypeDao;
	}

	protected ImmutableSet<String> getFieldsToFetch() {
		// Index fields that each hit carries on top of the defaults.
		return SearchFieldNames.createWithDefaultValues(new String[] {
			"spacekey", "space-name",
			"title", "urlPath",
			"type", "created", "creatorName" });
	}

	public int getItemsPerFetch() {
		return itemsPerFetch;
	}

	public String getLabelNames() {
		return labelNames;
	}

	public String getLabels() {
		return labels;
	}

	public List<List<Object>> getNextBatch() {
		// Created lazily so that a reader after a failed or empty search gets an empty list rather
		// than null.
		if (nextBatch == null) {
			nextBatch = new ArrayList<List<Object>>();
		}
		return nextBatch;
	}

	public String getOrder() {
		return order;
	}

	public int getSkipResults() {
		return skipResults;
	}

	public String getSpaceFilter() {
		return spaceFilter;
	}

	public String getSpaceKeysOrCategories() {
		return spaceKeysOrCategories;
	}

	public boolean isIncludeBlogposts() {
		return includeBlogposts;
	}

	public boolean isIncludeFiles() {
		return includeFiles;
	}

	public boolean isIncludePages() {
		return includePages;
	}

	public boolean isShowCreateDate() {
		return showCreateDate;
	}

	public boolean isShowCreator() {
		return showCreator;
	}

	public boolean isShowSpaceNames() {
		return showSpaceNames;
	}

	protected void renderSearchResults(SearchResults searchResults) {
		Iterator<SearchResult> it = searchResults.iterator();
		while (it.hasNext()) {
			SearchResult result = it.next();
			// Hits from this space are left out of the batch but are still counted in the offset
			// below.
			if ("themepressdefault".equals(result.getSpaceKey())) {
				continue;
			}
			// Loads the entity that the index entry points at; only AbstractPage instances (pages,
			// blog posts) and attachments get HTML.
			Object ceo = getAnyTypeDao().findByHandle(result.getHandle());
			String renderedContent = null;
			if (ceo instanceof AbstractPage) {
				renderedContent = InfiniteScroller.render((AbstractPage) ceo);
			} else if (ceo instanceof Attachment) {
				renderedContent = InfiniteScroller.render((Attachment) ceo);
			}
			// Added even when no HTML was rendered, as [entity, null].
			getNextBatch().add(Arrays.asList(ceo, renderedContent));
		}
		// Advances by the number of hits returned, skipped ones included; for example, an offset
		// of 20 with 10 hits becomes 30, however many of them were filtered out.
		setSkipResults(getSkipResults() + searchResults.size());
	}

	public void setAnyTypeDao(AnyTypeDao anyTypeDao) {
		this.anyTypeDao = anyTypeDao;
	}

	@StrutsParameter
	public void setIncludeBlogposts(boolean includeBlogposts) {
		this.includeBlogposts = includeBlogposts;
	}

	@StrutsParameter
	public void setIncludeFiles(boolean includeFiles) {
		this.includeFiles = includeFiles;
	}

	@StrutsParameter
	public void setIncludePages(boolean includePages) {
		this.includePages = includePages;
	}

	@StrutsParameter
	public void setItemsPerFetch(int itemsPerFetch) {
		this.itemsPerFetch = itemsPerFetch;
	}

	@StrutsParameter
	public void setLabelNames(String labelNames) {
		this.labelNames = labelNames;
	}

	@StrutsParameter
	public void setLabels(String labels) {
		this.labels = labels;
	}

	@StrutsParameter
	public void setOrder(String order) {
		this.order = order;
	}

	@StrutsParameter
	public void setShowCreateDate(boolean showCreateDate) {
		this.showCreateDate = showCreateDate;
	}

	@StrutsParameter
	public void setShowCreator(boolean showCreator) {
		this.showCreator = showCreator;
	}

	@StrutsParameter
	public void setShowSpaceNames(boolean showSpaceNames) {
		this.showSpaceNames = showSpaceNames;
	}

	/**
	 * Bound from the request, so each call starts at the offset the client sends.
	 */
	@StrutsParameter
	public void setSkipResults(int skipResults) {
		this.skipResults = skipResults;
	}

	@StrutsParameter
	public void setSpaceFilter(String spaceFilter) {
		this.spaceFilter = spaceFilter;
	}

	@StrutsParameter
	public void setSpaceKeysOrCategories(String spaceKeysOrCategories) {
		this.spaceKeysOrCategories = spaceKeysOrCategories;
	}
}
