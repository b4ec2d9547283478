/*
 * Counts either the permitted direct children or all descendant ids of a page. It gives 0 for null
 * input and for content that is not a page.
 */
package com.bravelix.contentflow.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.bravelix.core.confluence.Confluence;

public class PageDescendantCount
	{
	public static int descendantCount(AbstractPage page, boolean immediateChildrenOnly)
		{
		if (page == null || !Confluence.isPage(page))
			{
			return 0;
			}
		else
			{
			// This cast relies on the isPage check above.
			Page trueParent = (Page) page;
			return immediateChildrenOnly ? Confluence.getPermittedChildren(trueParent).size()
					: Confluence.getPageManager().getDescendantIds(trueParent).size();
			}
		}
	}
