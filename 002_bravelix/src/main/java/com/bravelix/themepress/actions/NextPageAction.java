package com.bravelix.themepress.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.util.ThemePress;

/**
 * Given the current page, get the following page in the page hierarchy.
 */
public class NextPageAction extends ThemePressActionSupport {

	@Override
	public String execute() throws Exception {
		return SUCCESS;
	}

	public AbstractPage getNextPage() {
		// Only pages get the next page in the hierarchy; a blog post is returned unchanged.
		return Confluence.isPage(getPage()) ? ThemePress.getNextPage((Page) getPage()) : getPage();
	}
}
