package com.bravelix.themepress.cache;

import com.atlassian.confluence.pages.AbstractPage;

/**
 * Resets the instant page cache, entirely or for a single page.
 */
@SuppressWarnings("WeakerAccess")
public interface InstantPageCacheService {
	void resetCache();
	/**
	 * The version may be ignored by implementations that reset every version.
	 */
	void resetCache(long pageId, int version);
	void resetCache(AbstractPage abstractPage);
}
