/* Stand-in for the Confluence host: search results by creation date. */
package com.atlassian.confluence.search.v2.sort;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.v2.SearchSort;

public class CreatedSort implements SearchSort {

	public static final CreatedSort ASCENDING = new CreatedSort(true);
	public static final CreatedSort DESCENDING = new CreatedSort(false);

	protected final boolean ascending;

	protected CreatedSort(boolean ascending) {
		this.ascending = ascending;
	}

	/**
	 * This stub orders loaded content in memory and breaks creation-date ties by id, whereas
	 * Confluence hands the sort to its search index.
	 */
	@Override
	public int compare(ContentEntityObject a, ContentEntityObject b) {
		int order = a.getCreationDate().compareTo(b.getCreationDate());
		order = order != 0 ? order : Long.compare(a.getId(), b.getId());
		return ascending ? order : -order;
	}
}
