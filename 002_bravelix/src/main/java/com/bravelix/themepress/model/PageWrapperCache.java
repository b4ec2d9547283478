/*
 * Caches one PageWrapper per page and edit-permission pair in a Guava cache of at most 10000
 * entries, keyed by strings of the form "<pageId>:<canEdit>". The public methods synchronize on
 * the class, which also guards the lazy creation of the cache in getCache.
 */
package com.bravelix.themepress.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;

public class PageWrapperCache {

    protected static Cache<String, PageWrapper> cache;

    protected static String cacheKey(AbstractPage abstractPage) {
        return cacheKey(abstractPage.getIdAsString(),
                Confluence.canEdit(abstractPage));
    }

    /**
     * Example: page id "12345" with edit rights gives "12345:true"; the flag keeps editors and
     * viewers in separate entries.
     */
    protected static String cacheKey(String pageIdAsString, boolean canEdit) {
        return pageIdAsString + ":" + canEdit;
    }

    protected static Cache<String, PageWrapper> getCache() {
        if (cache == null) {
            cache = CacheBuilder.newBuilder().maximumSize(10000)
                    .build(new CacheLoader<String, PageWrapper>() {
                        // Only the id part of the key reaches PageWrapper, so the edit flag
                        // decides which entry is used but not how the wrapper is built.
                        public PageWrapper load(String cacheKey) {
                            String pageIdAsString = pageIdFromKey(cacheKey);
                            return new PageWrapper(pageIdAsString);
                        }
                    });
        }
        return cache;
    }

    public synchronized static PageWrapper getPageWrapper(
            AbstractPage abstractPage) throws ExecutionException {
        String cacheKey = cacheKey(abstractPage);
        // The cast holds because getCache builds the cache with a loader; a failed load surfaces
        // as ExecutionException.
        return ((LoadingCache<String, PageWrapper>) getCache()).get(cacheKey);
    }

    protected static String pageIdFromKey(String cacheKey) {
        return new BravelixList<String>(BravelixString.split(cacheKey, ":"))
                .first();
    }

    /**
     * Both flag variants are invalidated because the caller passes only the page id.
     */
    public synchronized static void reset(String pageIdAsString) {
        getCache().invalidate(cacheKey(pageIdAsString, true));
        getCache().invalidate(cacheKey(pageIdAsString, false));
    }

    public synchronized static void reset() {
        getCache().invalidateAll();
    }

}
