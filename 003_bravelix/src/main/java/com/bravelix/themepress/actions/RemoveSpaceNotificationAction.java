package com.bravelix.themepress.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

/**
 * Mirror of the add action: it unsubscribes from a single page or blog post, falling back to the
 * space home page when no page is given.
 */
public class RemoveSpaceNotificationAction extends
		com.atlassian.confluence.mail.notification.actions.RemoveSpaceNotificationAction
{
	/**
	 * ID of the page to be unsubscribed from
	 */
	protected long pageId;

	/**
	 * A pageId of 0 means none was supplied, because 0 is the default for an unset long field.
	 */
	public AbstractPage getPage()
	{
		/* Without a pageId, fall back to the space home page. */
		return getPageId() == 0 ? getSpace().getHomePage() : Confluence
				.getPageOrBlogPost(getPageId());
	}

	public long getPageId()
	{
		return pageId;
	}

	@StrutsParameter
	public void setPageId(long pageId)
	{
		this.pageId = pageId;
	}

}
