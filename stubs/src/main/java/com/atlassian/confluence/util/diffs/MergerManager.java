/* Stand-in for the Confluence host: hands out the merger used when two edits of a page meet. */
package com.atlassian.confluence.util.diffs;

public class MergerManager {

	private final Merger merger = new Merger();

	public Merger getMerger() {
		return merger;
	}
}
