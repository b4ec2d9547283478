/*
 * Asks the page manager for the comment count by page id, returning 0 when the page is null.
 */
package com.bravelix.contentflow.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;

public class PageCommentCount
	{
	public static long commentCount(AbstractPage page)
		{
		return (page == null) ? 0 : Confluence.getPageManager().getCommentCountOnPage(
				page.getId());
		}
	}
