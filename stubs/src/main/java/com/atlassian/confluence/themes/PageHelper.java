/* Stand-in for the Confluence host: what a page's templates read of the action that shows the page. */
package com.atlassian.confluence.themes;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.atlassian.confluence.spaces.Space;

public class PageHelper {

	protected final AbstractPageAction action;

	public PageHelper(AbstractPageAction action) {
		this.action = action;
	}

	public AbstractPage getPage() {
		return action.getPage();
	}

	public Space getSpace() {
		return action.getSpace();
	}
}
