/* Stand-in for the Confluence host: the outcome of a three-way merge. */
package com.atlassian.confluence.util.diffs;

public class MergeResult {

	private final String mergedContent;
	private final boolean conflicts;

	public MergeResult(String mergedContent, boolean conflicts) {
		this.mergedContent = mergedContent;
		this.conflicts = conflicts;
	}

	/** Null when the changes conflict. */
	public String getMergedContent() {
		return mergedContent;
	}

	public boolean hasConflicts() {
		return conflicts;
	}
}
