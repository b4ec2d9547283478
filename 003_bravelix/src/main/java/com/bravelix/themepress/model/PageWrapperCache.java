/*
 * A Spring component that keeps PageWrapper objects in a shared cache. Each key joins the page id,
 * the page version and whether the current user can edit the page. Entries are copied when
 * replicated, expire 60 minutes after they are written and are capped at 1000. No loader is
 * passed, so entries come only from put.
 */
package com.bravelix.themepress.model;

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
public class PageWrapperCache
{
	protected static final String CACHE_NAME = PageWrapperCache.class.getName() + ".dataCache";
	protected final Cache<String, PageWrapper> cache;

	@Autowired
	public PageWrapperCache(@ComponentImport CacheFactory cacheFactory)
	{
		cache = cacheFactory.getCache(CACHE_NAME, null,
			new CacheSettingsBuilder().remote().replicateViaCopy().expireAfterWrite(60, TimeUnit.MINUTES)
				.maxEntries(1000).build());

	}

	/**
	 * The edit flag comes from the current user, so two viewers of the same page version can map
	 * to different entries.
	 */
	protected String cacheKey(AbstractPage abstractPage)
	{
		return cacheKey(abstractPage.getIdAsString(), abstractPage.getVersion(),
			Confluence.canEdit(abstractPage));
	}

	protected String cacheKey(String pageIdAsString, int pageVersion, boolean canEdit)
	{
		// For example, page 123 at version 4 that the user can edit gives "123:4:true".
		return pageIdAsString + ":" + pageVersion + ":" + canEdit;
	}

	protected Cache<String, PageWrapper> getCache()
	{
		return cache;
	}

	public PageWrapper getPageWrapper(AbstractPage abstractPage)
	{
		String cacheKey = cacheKey(abstractPage);
		return getPageWrapper(cacheKey);
	}

	public PageWrapper getPageWrapper(String key)
	{
		return getCache().get(key);
	}

	public void put(AbstractPage abstractPage, PageWrapper value)
	{
		put(cacheKey(abstractPage), value);
	}

	public void put(String key, PageWrapper value)
	{
		getCache().put(key, value);
	}

	/**
	 * Both edit-flag variants are removed, because any user's entry for this page version must go,
	 * whatever the current user's own access.
	 */
	public void remove(AbstractPage abstractPage)
	{
		remove(cacheKey(abstractPage.getIdAsString(), abstractPage.getVersion(), true));
		remove(cacheKey(abstractPage.getIdAsString(), abstractPage.getVersion(), false));
	}

	public void remove(String key)
	{
		getCache().remove(key);
	}

	public void reset()
	{
		getCache().removeAll();
	}
}
