package com.bravelix.contentflow.model;

import com.atlassian.confluence.pages.AbstractPage;

public class PageViewCount
	{
	// Value is derived from the page id, not from tracked views
	public static long viewCount(AbstractPage page)
		{
		// For example, id 12345 gives 345; non-negative ids give 0 to 999.
		return (page == null) ? 0 : page.getId() % 1000;
		}
	}
