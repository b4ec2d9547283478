package com.bravelix.themepress.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;

/**
 * Base class for Theme Press page settings menu items. Returns link based on page id.
 */
public abstract class PageSettingsMenuItemAction extends SettingsMenuItemAction {

	protected long pageId;

	/**
	 * Get the current page.
	 */
	public AbstractPage getPage() {
		// Looked up again on every call. Null when no page or blog post has this id.
		return Confluence.getPageOrBlogPost(getPageId());
	}

	/**
	 * Get the page id.
	 */
	public long getPageId() {
		return pageId;
	}

	/**
	 * Use the superclass URL if set, otherwise the URL path of the page.
	 */
	@Override
	public String getUrl() {
		// Null when no URL is set and no page is found.
		return (super.getUrl() != null) ? super.getUrl() : (getPage() == null ? null : getPage().getUrlPath());
	}

	/**
	 * Set the page id.
	 * 
	 * @param key
	 */
	public void setPageId(long key) {
		this.pageId = key;
	}
}
