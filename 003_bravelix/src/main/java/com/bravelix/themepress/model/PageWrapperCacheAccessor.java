/*
 * Spring injects the PageWrapperCache bean into a static field, so static code can reach it; the
 * field stays null until that injection has run.
 */
package com.bravelix.themepress.model;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PageWrapperCacheAccessor
{
	protected static PageWrapperCache pageWrapperCache;

	@Autowired
	public void setPageWrapperCache(PageWrapperCache cache)
	{
		pageWrapperCache = cache;
	}

	public static PageWrapperCache getPageWrapperCache()
	{
		return pageWrapperCache;
	}
}
