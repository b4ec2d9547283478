/* Stand-in for the Confluence host: the slice of search results wanted: skip some, keep at most some. */
package com.atlassian.confluence.search.v2.filter;

public class SubsetResultFilter {

	protected final int startOffset;
	protected final int maxResults;

	public SubsetResultFilter(int startOffset, int maxResults) {
		this.startOffset = Math.max(0, startOffset);
		this.maxResults = maxResults;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public int getMaxResults() {
		return maxResults;
	}
}
