/* Stand-in for the Confluence host: what changed between a page and a user's draft of it. */
package com.atlassian.confluence.diff.beans;

import com.atlassian.confluence.diff.DiffException;
import com.atlassian.confluence.diff.Differ;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Draft;

public class ConfluenceDiffDraftBean {

	protected final String diff;

	public ConfluenceDiffDraftBean(AbstractPage page, Draft draft, Differ differ) throws DiffException {
		this.diff = differ.diff(page, draft);
	}

	/** The changes from the page to the draft, as HTML. */
	public String getDiff() {
		return diff;
	}
}
