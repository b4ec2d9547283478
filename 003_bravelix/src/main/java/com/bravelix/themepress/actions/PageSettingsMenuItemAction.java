package com.bravelix.themepress.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

/**
 * Base for settings menu on a page.
 */
abstract public class PageSettingsMenuItemAction
	extends SettingsMenuItemAction {

	protected long pageId;

	/**
	 * Each page settings form is associated with a page or blog post; this
	 * retrieves it by its id.
	 */
	public AbstractPage getPage() {
		// Looked up on every call; returns null when no page or blog post has the posted id,
		// including the default id of zero.
		return Confluence.getPageOrBlogPost(getPageId());
	}

	public long getPageId() {
		return pageId;
	}

	/**
	 * An explicitly set URL takes precedence; otherwise the page's own URL path is used, or null
	 * when the page cannot be found.
	 */
	@Override
	public String getUrl() {
		if (super.getUrl() != null) {
			return super.getUrl();
		}
		else {
			return (getPage() == null) ? null : getPage().getUrlPath();
		}
	}

	@StrutsParameter
	public void setPageId(long key) {
		this.pageId = key;
	}
}
