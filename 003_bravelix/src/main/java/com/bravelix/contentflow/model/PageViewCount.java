package com.bravelix.contentflow.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;

public class PageViewCount
	{
	// The page's views as the host counts them
	public static long viewCount(AbstractPage page)
		{
		return (page == null) ? 0 : Confluence.getPageViewManager().getViewCount(page);
		}
	}
