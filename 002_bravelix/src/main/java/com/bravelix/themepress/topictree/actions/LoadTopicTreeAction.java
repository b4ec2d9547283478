/*
 * Serves one page of topic-tree content as JSON. Request setters fill the fields, and execute
 * builds a search from the content-type flags, the space filter, the single label, the order and a
 * skip/limit window. jsonSearchResults turns the hits into entries. With a limit set, hits past it
 * become "More..." entries carrying the next skip offset for the loadcontent action. A search
 * error returns ERROR with a JSON error message.
 */
package com.bravelix.themepress.topictree.actions;

import com.atlassian.confluence.json.json.JsonArray;
import com.atlassian.confluence.json.json.JsonObject;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchFieldNames;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.search.ContentSearch;
import com.bravelix.core.util.BravelixLabel;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.actions.ThemePressActionSupport;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;

public class LoadTopicTreeAction extends ThemePressActionSupport {
	/**
	 * Count of matching results to skip. It feeds the subset filter and the next "More..." offset.
	 */
	protected int skipResults;
	/**
	 * Zero means unlimited, both in the search window and in jsonSearchResults.
	 */
	protected int maxResultsPerLabel;
	/**
	 * The one label searched for, echoed in every entry. labels, labelNames and expandTopic are
	 * only stored and exposed through getters here.
	 */
	protected String label;
	protected String labels;
	protected String labelNames;
	protected String expandTopic;
	protected String order;
	protected boolean includePages;
	protected boolean includeBlogposts;
	protected boolean includeFiles;
	/**
	 * The filter feeds both the space-category query and the in-space query. The in-space query
	 * also gets the split key/category list and the action's space key.
	 */
	protected String spaceFilter;
	protected String spaceKeysOrCategories;

	public String getExpandTopic() {
		return expandTopic;
	}

	public String getLabel() {
		return label;
	}

	public String getLabelNames() {
		return labelNames;
	}

	public String getLabels() {
		return labels;
	}

	public int getMaxResultsPerLabel() {
		return maxResultsPerLabel;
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

	@Override
	public String execute() throws Exception {
		SearchResults searchResults;

		try {
			// The list holds only the switched-on types and is empty when none is set. It is
			// passed on as is.
			List<ContentTypeEnum> contentTypes = new ArrayList<ContentTypeEnum>();
			if (isIncludePages()) {
				contentTypes.add(ContentTypeEnum.PAGE);
			}
			if (isIncludeBlogposts()) {
				contentTypes.add(ContentTypeEnum.BLOG);
			}
			if (isIncludeFiles()) {
				contentTypes.add(ContentTypeEnum.ATTACHMENT);
			}

			// The window starts after skipResults and asks for limit+1 hits so that one extra hit
			// can signal more content. With skip 10 and limit 10, up to 11 hits after the first 10
			// are requested. A limit of 0 requests Integer.MAX_VALUE.
			searchResults = ContentSearch.searchByDateAndLabel(
				getFieldsToFetch(),
				ContentSearch.spaceCategoryQuery(
					getSpaceFilter()), 
				ContentSearch.inSpaceQuery(getSpaceFilter(), 
					BravelixString.splitCommaSeparated(getSpaceKeysOrCategories()), 
					getSpaceKey()), 
				ContentSearch.contentTypeQuery(contentTypes), 
				null, 
				ContentSearch.labelQuery(BravelixLabel.labelize(getLabel())), 
				ContentSearch.subsetResultFilter(
					getSkipResults(), getMaxResultsPerLabel() == 0 
						? Integer.MAX_VALUE : getMaxResultsPerLabel() + 1), 
				ContentSearch.searchSort(getOrder()));
		}
		catch (InvalidSearchException ise) {
			// The same localized message goes to the action errors, with the exception, and to the
			// JSON error result.
			addActionError(Confluence.getText("contentbylabel.error.run-search"), ise);
			setJSONError(Confluence.getText("contentbylabel.error.run-search"));
			return ERROR;
		}
		
		JsonObject json = new JsonObject();
		json.setProperty("result", jsonSearchResults(searchResults));
		// success is set as the string "true", not a JSON boolean.
		json.setProperty("success", "true");
		setResult(json.serialize());
		
		return SUCCESS;
	}
	
	/**
	 * Adds title, URL path, space name, creation date and creator name to SearchFieldNames'
	 * default fields, matching what jsonSearchResults reads.
	 */
	protected ImmutableSet<String> getFieldsToFetch() {
		return SearchFieldNames.createWithDefaultValues(
				"title", 
				"urlPath", 
				"space-name", 
				"created", 
				"creatorName");
	}
	
	protected JsonArray jsonSearchResults(SearchResults searchResults) {
		JsonArray jsonResults = new JsonArray();
		int count = 0;
		for (SearchResult result : searchResults) {
			// count is the hit's zero-based position. With limit 5 and six hits, hits 0–4 become
			// content entries and hit 5 becomes "More..." with skipResults skip+5. Every hit past
			// the limit yields such an entry.
			if (getMaxResultsPerLabel() == 0 
					|| count < getMaxResultsPerLabel()) {
				// Both names start as the anonymous text and are replaced only when the result has
				// a creator user.
				String name = Confluence.getText("com.bravelix.themepress.topic-tree.anonymous");
				String fullName = Confluence.getText("com.bravelix.themepress.topic-tree.anonymous");
				
				if (result.getCreatorUser() != null) {
					name = result.getCreatorUser().getName();
					fullName = result.getCreatorUser().getFullName();
				}
				
				JsonObject jsonResult = new JsonObject()
					.setProperty("title", result.getDisplayTitle())
					.setProperty("spaceName", result.getSpaceName())
					.setProperty("label", label)
					.setProperty("createDate", result.getCreationDate())
					.setProperty("creatorUsername", name)
					.setProperty("creatorFullName", fullName)
					.setProperty("url", Confluence.getContextPath() + result.getUrlPath());
				jsonResults.add(jsonResult);
			}
			else {
				JsonObject jsonResult = new JsonObject()
					.setProperty("title", "More...")
					.setProperty("skipResults", getMaxResultsPerLabel() + skipResults)
					.setProperty("label", label)
					.setProperty("url", Confluence.getContextPath()
						+ "/plugins/bravelix/topictree/loadcontent.action");
				jsonResults.add(jsonResult);
			}
			++count;
		}

		return jsonResults;
	}

	public void setExpandTopic(String expandTopic) {
		this.expandTopic = expandTopic;
	}

	public void setIncludeBlogposts(boolean includeBlogposts) {
		this.includeBlogposts = includeBlogposts;
	}

	public void setIncludeFiles(boolean includeFiles) {
		this.includeFiles = includeFiles;
	}

	public void setIncludePages(boolean includePages) {
		this.includePages = includePages;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	public void setLabelNames(String labelNames) {
		this.labelNames = labelNames;
	}

	public void setLabels(String labels) {
		this.labels = labels;
	}

	public void setMaxResultsPerLabel(int maxResultsPerLabel) {
		this.maxResultsPerLabel = maxResultsPerLabel;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public void setSkipResults(int skipResults) {
		this.skipResults = skipResults;
	}

	public void setSpaceFilter(String spaceFilter) {
		this.spaceFilter = spaceFilter;
	}

	public void setSpaceKeysOrCategories(String spaceKeysOrCategories) {
		this.spaceKeysOrCategories = spaceKeysOrCategories;
	}
}
