/*
 * Spring component wrapping one remote, copy-replicated Atlassian cache from URL to
 * RichLinkContent, whose entries expire 30 days after last access, capped at 10000. A miss is
 * filled by building the preview from the Confluence page the URL resolves to, or otherwise by
 * fetching the external page. Page lookups check read permission before reaching the cache,
 * because entries are shared and not tied to a user.
 */
package com.bravelix.themepress.html;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheFactory;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.bravelix.core.confluence.Confluence;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RichLinkContentCache
	{

	protected static final String CACHE_NAME =
			RichLinkContentCache.class.getName() + ".dataCache";

	/**
	 * Map from URL to rich content.
	 */
	protected Cache<String, RichLinkContent> cache;

	@Autowired
	public RichLinkContentCache(
		@ComponentImport CacheFactory cacheFactory)
		{
		this.cache =
			cacheFactory.getCache(CACHE_NAME, null,
				new CacheSettingsBuilder().remote()
					.replicateViaCopy().expireAfterAccess(30, TimeUnit.DAYS)
					.maxEntries(10000).build());
		}

	protected RichLinkContent get(String url)
		{
		// On a miss the preview is built and stored; this path does no permission check itself, so
		// callers that are handed pages go through getRichLinkContent.
		RichLinkContent richLinkContent = getCache().get(url);
		if(richLinkContent == null)
			{
			AbstractPage abstractPage = Confluence.getPageForUrl(url);
			richLinkContent =
					abstractPage != null ?
							RichLinkContent.get(abstractPage) :
							RichLinkContent.wget(url);
			getCache().put(url, richLinkContent);
			}
		return richLinkContent;
		}

	protected Cache<String, RichLinkContent> getCache()
		{
		return cache;
		}

	public RichLinkContent getRichLinkContent(AbstractPage abstractPage)
		{
		// Unreadable pages return null without touching the cache.
		if(!Confluence.canRead(abstractPage))
			{
			return null;
			}
		String url = Confluence.getUrlPath(abstractPage);
		return get(url);
		}

	public RichLinkContent getRichLinkContent(String url)
		{
		AbstractPage abstractPage = Confluence.getPageForUrl(url);
		// URLs that resolve to a Confluence page take the permission-checked path; any other URL
		// is fetched and cached as an external page.
		return abstractPage != null ?
				getRichLinkContent(abstractPage) :
				get(url);
		}

	public void reset()
		{
		getCache().removeAll();
		}

	public void reset(AbstractPage abstractPage)
		{
		getCache().remove(Confluence.getPageURL(abstractPage));
		}

	}
