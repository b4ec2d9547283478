/*
 * Spring component that copies the injected RichLinkContentCache into a static field, so static
 * code in RichLinkContent can reach it; the getter returns null until injection happens.
 */
package com.bravelix.themepress.html;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RichLinkContentCacheAccessor
	{

	protected static RichLinkContentCache richLinkContentCache;

	@Autowired
	public void setThemeCssCache(RichLinkContentCache richLinkContentCache)
		{
		RichLinkContentCacheAccessor.richLinkContentCache = richLinkContentCache;
		}

	public static RichLinkContentCache getRichLinkContentCache()
		{
		return richLinkContentCache;
		}

	}
