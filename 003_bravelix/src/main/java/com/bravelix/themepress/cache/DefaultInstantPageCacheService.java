/*
 * Injectable service that passes cache resets on to the static InstantPageCache, clearing every
 * entry, every variant of one page id, or every variant of a given page.
 */
package com.bravelix.themepress.cache;

import com.atlassian.confluence.pages.AbstractPage;

import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named
public class DefaultInstantPageCacheService implements InstantPageCacheService {

	@Inject
	public DefaultInstantPageCacheService() {
	}

	@Override
	public void resetCache() {
		InstantPageCache.reset();
	}

	@Override
	public void resetCache(long pageId, int version) {
		InstantPageCache.reset(pageId);
	}

	@Override
	public void resetCache(AbstractPage abstractPage) {
		InstantPageCache.reset(abstractPage);
	}
}
