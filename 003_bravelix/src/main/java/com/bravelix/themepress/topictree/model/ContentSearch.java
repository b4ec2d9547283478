/*
 * Builds Confluence v2 search constraints from macro-style parameters and runs content searches
 * with them. Several builders return null when a parameter imposes no constraint. searchByLabel
 * and searchByDateAndLabel add each non-null query as a must clause of one boolean query, filter
 * the hits by content and space permissions, and apply the given sort and subset before handing
 * the search to Confluence's search manager. The string constants are the parameter values that
 * the space and order builders recognize.
 */
package com.bravelix.themepress.topictree.model;

import com.atlassian.confluence.macro.query.BooleanQueryFactory;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.service.SpaceCategoryEnum;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchFilter;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.filter.SubsetResultFilter;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.LabelQuery;
import com.atlassian.confluence.search.v2.query.SpaceCategoryQuery;
import com.atlassian.confluence.search.v2.searchfilter.ContentPermissionsSearchFilter;
import com.atlassian.confluence.search.v2.searchfilter.SpacePermissionsSearchFilter;
import com.atlassian.confluence.search.v2.sort.CreatedSort;
import com.atlassian.confluence.search.v2.sort.TitleSort;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.set.ListOrderedSet;

public class ContentSearch {

	public static final String SPACE_FILTER_CATEGORY = "specified categories";
	public static final String SPACE_FILTER_GLOBAL_SPACES = "all global spaces";
	public static final String SPACE_FILTER_ALL_SPACES = "all spaces";
	public static final String ORDER_MOST_RECENT = "most recent";

	/**
	 * Collects one content type per true flag, in page, blog, attachment order. With all flags
	 * false it returns null, which the search methods treat as no type restriction. The list
	 * overload instead builds a query even from an empty list.
	 */
	public static ContentTypeQuery contentTypeQuery(boolean includePages, boolean includeBlogposts,
			boolean includeAttachments) {
		List<ContentTypeEnum> contentTypes = new ArrayList<ContentTypeEnum>();
		if (includePages) {
			contentTypes.add(ContentTypeEnum.PAGE);
		}
		if (includeBlogposts) {
			contentTypes.add(ContentTypeEnum.BLOG);
		}
		if (includeAttachments) {
			contentTypes.add(ContentTypeEnum.ATTACHMENT);
		}
		return (contentTypes.isEmpty()) ? null : new ContentTypeQuery(contentTypes);
	}

	/**
	 * Content of the listed types; an empty list matches no content.
	 */
	public static ContentTypeQuery contentTypeQuery(List<ContentTypeEnum> contentTypes) {
		return new ContentTypeQuery(contentTypes);
	}

	// Constraints

	public static SpaceCategoryQuery spaceCategoryQuery(String spaceFilter) {
		// Only the global-spaces filter maps to a category query. Any other value, including null,
		// yields null, so no category constraint is added.
		if (SPACE_FILTER_GLOBAL_SPACES.equals(spaceFilter)) {
			return new SpaceCategoryQuery(SpaceCategoryEnum.GLOBAL);
		}
		return null;
	}

	/**
	 * Returns null, meaning no space restriction, when spaceFilter is unset, all spaces or all
	 * global spaces; spaceCategoryQuery covers the global case. For specified categories the list
	 * holds category names, which are replaced by the keys of the spaces in those categories. Any
	 * other filter value keeps the list as space keys.
	 */
	public static InSpaceQuery inSpaceQuery(String spaceFilter, List<String> spaceKeysOrCategories, String defaultSpaceKey) {
		if (BravelixString.isSet(spaceFilter) && (!SPACE_FILTER_ALL_SPACES.equals(spaceFilter))
				&& (!SPACE_FILTER_GLOBAL_SPACES.equals(spaceFilter))) {
			if (SPACE_FILTER_CATEGORY.equals(spaceFilter)) {
				List<Space> spaces = (spaceKeysOrCategories.isEmpty()) ? new ArrayList<Space>()
						: Confluence.spacesWithCategories(spaceKeysOrCategories, new ArrayList<Space>());
				spaceKeysOrCategories = Confluence.spaceKeysFromSpaces(spaces);
			} else if (SPACE_FILTER_CATEGORY.equals(spaceFilter)) {
				List<Space> spaces = (spaceKeysOrCategories.isEmpty()) ? new ArrayList<Space>()
						: Confluence.spacesWithCategories(spaceKeysOrCategories, new ArrayList<Space>());
				spaceKeysOrCategories = Confluence.spaceKeysFromSpaces(spaces);
			}
			// An empty key list, for example categories that match no space, falls back to
			// defaultSpaceKey. For a non-category filter this adds to the caller's own list, which
			// must then be modifiable.
			if (spaceKeysOrCategories.isEmpty()) {
				spaceKeysOrCategories.add(defaultSpaceKey);
			}
			// The HashSet drops duplicate keys and keeps no order.
			return new InSpaceQuery(new HashSet<String>(spaceKeysOrCategories));
		}
		return null;
	}

	public static LabelQuery labelQuery(String label) {
		return new LabelQuery(label);
	}

	/**
	 * ANDs the labels, so content must carry every one. The raw Set casts are needed because the
	 * commons-collections ListOrderedSet is not generic; it keeps the labels in the order given.
	 */
	public static SearchQuery labelsQuery(List<String> labels) {
		ListOrderedSet set = new ListOrderedSet();
		for (String label : labels) {
			((Set) set).add(new LabelQuery(label));
		}
		return BooleanQuery.composeAndQuery((Set) set);
	}

	/**
	 * Content that carries all the labels (matchAll) or any of them, and none
	 * of the excluded labels. Null when there is no label to match, so that
	 * labels do not restrict the search.
	 */
	public static SearchQuery labelsQuery(List<String> labels, boolean matchAll, List<String> excludedLabels) {
		List<SearchQuery> wanted = new ArrayList<SearchQuery>();
		// A null label list counts as empty, and so does a null excluded list below.
		for (String label : labels == null ? new ArrayList<String>() : labels) {
			wanted.add(new LabelQuery(label));
		}
		List<SearchQuery> excluded = new ArrayList<SearchQuery>();
		for (String label : excludedLabels == null ? new ArrayList<String>() : excludedLabels) {
			excluded.add(new LabelQuery(label));
		}
		if (wanted.isEmpty() && excluded.isEmpty()) {
			return null;
		}
		// The BooleanQuery arguments are the must, should and must-not clauses. matchAll puts the
		// wanted labels in must; otherwise they go in should, so one label is enough. Excluded
		// labels always go in must-not. Example: labels [a, b], matchAll false, excluded [c]
		// matches content labelled a or b but not c.
		return matchAll ? new BooleanQuery(wanted, null, excluded) : new BooleanQuery(null, wanted, excluded);
	}

	// Parameters

	public static Map<String, String> labelTitles(AbstractPage abstractPage, String labels, String labelNameMapping) {
		Map<String, String> labelTitles = new HashMap<String, String>();
		for (String label : BravelixString.split(Confluence.getLabelString(abstractPage))) {
			labelTitles.put(label, BravelixLabel.humanize(label));
		}
		for (String label : BravelixString.splitCommaSeparated(labels)) {
			labelTitles.put(label, BravelixLabel.humanize(label));
		}
		// Each mapping entry has the form label=Title, and an explicit title overrides the
		// humanized one. A bare label is titleized as is, without the hyphen and underscore
		// replacement that humanize does. Entries that split into any other number of parts are
		// ignored.
		for (String labelPair : BravelixString.splitCommaSeparated(labelNameMapping)) {
			BravelixList pair = new BravelixList(BravelixString.split(labelPair, "="));
			if (pair.size() == 2) {
				labelTitles.put((String) pair.first(), (String) pair.last());
			} else if (pair.size() == 1) {
				String label = (String) pair.first();
				labelTitles.put(label, BravelixString.titleize(label));
			}
		}
		return labelTitles;
	}

	public static SearchResults searchByLabel(ImmutableSet<String> fieldsToFetch,
			SpaceCategoryQuery spaceCategoryQuery, InSpaceQuery inSpaceQuery, ContentTypeQuery contentTypeQuery,
			SearchQuery labelQuery, SubsetResultFilter subsetResultFilter, SearchSort searchSort)
			throws InvalidSearchException {
		// Each non-null constraint becomes a must clause, so a hit has to satisfy all of them.
		BooleanQueryFactory queryFactory = new BooleanQueryFactory();
		if (spaceCategoryQuery != null) {
			queryFactory.addMust(spaceCategoryQuery);
		}
		if (labelQuery != null) {
			queryFactory.addMust(labelQuery);
		}
		if (contentTypeQuery != null) {
			queryFactory.addMust(contentTypeQuery);
		}
		if (inSpaceQuery != null) {
			queryFactory.addMust(inSpaceQuery);
		}
		BooleanQuery query = queryFactory.toBooleanQuery();
		// Hits are limited to content the current user may view under both content and space
		// permissions.
		SearchFilter searchFilter = ContentPermissionsSearchFilter.getInstance()
				.and(SpacePermissionsSearchFilter.getInstance());
		// The fully qualified name is needed because this class is also called ContentSearch.
		ISearch search = new com.atlassian.confluence.search.v2.ContentSearch(query, searchSort, searchFilter,
				subsetResultFilter);
		return Confluence.getSearchManager().search(search, fieldsToFetch);
	}

	/**
	 * Searches with every constraint that is given (null ones are left out),
	 * sorted by searchSort, for example by creation date.
	 */
	public static SearchResults searchByDateAndLabel(Set<String> fieldsToFetch,
			SpaceCategoryQuery spaceCategoryQuery, InSpaceQuery inSpaceQuery, ContentTypeQuery contentTypeQuery,
			SearchQuery dateQuery, SearchQuery labelQuery, SearchQuery otherQuery,
			SubsetResultFilter subsetResultFilter, SearchSort searchSort) throws InvalidSearchException {
		BooleanQueryFactory queryFactory = new BooleanQueryFactory();
		// Putting the optional queries in an array lets one null check cover them all. Their order
		// does not change which content matches, since every clause is a must.
		for (SearchQuery query : new SearchQuery[] { spaceCategoryQuery, inSpaceQuery, contentTypeQuery, dateQuery,
				labelQuery, otherQuery }) {
			if (query != null) {
				queryFactory.addMust(query);
			}
		}
		SearchFilter searchFilter = ContentPermissionsSearchFilter.getInstance()
				.and(SpacePermissionsSearchFilter.getInstance());
		ISearch search = new com.atlassian.confluence.search.v2.ContentSearch(queryFactory.toBooleanQuery(),
				searchSort, searchFilter, subsetResultFilter);
		return Confluence.getSearchManager().search(search, fieldsToFetch);
	}

	/**
	 * As searchByDateAndLabel, for attachments only.
	 */
	public static SearchResults searchImagesByDateAndLabel(Set<String> fieldsToFetch,
			SpaceCategoryQuery spaceCategoryQuery, InSpaceQuery inSpaceQuery, SearchQuery dateQuery,
			SearchQuery labelQuery, SearchQuery otherQuery, SubsetResultFilter subsetResultFilter,
			SearchSort searchSort) throws InvalidSearchException {
		// Fixes the content type to attachments by using the flag form of contentTypeQuery; the
		// other constraints pass through unchanged.
		return searchByDateAndLabel(fieldsToFetch, spaceCategoryQuery, inSpaceQuery,
				contentTypeQuery(false, false, true), dateQuery, labelQuery, otherQuery, subsetResultFilter,
				searchSort);
	}

	public static SearchSort searchSort(String order) {
		// most recent, matched case-insensitively, sorts newest created first. Any other value,
		// including null, sorts by title ascending. The cast gives both branches of the
		// conditional the type SearchSort.
		return (ORDER_MOST_RECENT.equalsIgnoreCase(order)) ? (SearchSort) CreatedSort.DESCENDING : TitleSort.ASCENDING;
	}

	public static SubsetResultFilter subsetResultFilter(int skipResults, int maxResults) {
		// A maxResults of zero or less means no limit and becomes Integer.MAX_VALUE. For example,
		// (20, 0) skips 20 hits and returns all the rest, and (0, 10) returns the first 10.
		int searchLimit = maxResults > 0 ? maxResults : Integer.MAX_VALUE;
		return new SubsetResultFilter(skipResults, searchLimit);
	}

}
