/*
 * Keeps rendered page output in a cluster-wide Atlassian cache of up to 10000 strings. Entries are
 * keyed by page id, locale language and two view flags. Callers store output with put and read it
 * with get; on a miss the loader yields an empty string. Each key that is built records its locale
 * in a shared list, and the per-page reset walks that list to remove every flag combination of a
 * page id. The cache and the locale list are created lazily on first use. get, put and the
 * id-based resets synchronize on the class.
 */
package com.bravelix.themepress.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;

import jakarta.annotation.Nonnull;

import java.util.Locale;

public class InstantPageCache {

	protected static final String PHONE_VIEW = "phone";
	protected static final String DESKTOP_VIEW = "desktop";
	/**
	 * Locales that have appeared in any key; reset(String) reads this list to enumerate keys.
	 */
	protected static BravelixList<Locale> knownLocales;
	protected static Cache<String, String> cache;
	protected static CacheSettings cacheSettings = new CacheSettingsBuilder()
			.remote().maxEntries(10000).build();

	protected static class InstantPageCacheLoader implements
			CacheLoader<String, String> {

		@Override
		@Nonnull
		public String load(@Nonnull String pageId) {
			// A miss therefore returns an empty string rather than null.
			return "";
		}
	}

	protected static String cacheKey(AbstractPage abstractPage, Locale locale,
			boolean isComalaPublished, boolean isPhone) {
		return cacheKey(abstractPage.getIdAsString(), locale,
				isComalaPublished, isPhone);
	}

	protected static String cacheKey(String pageIdAsString, Locale locale,
			boolean isComalaPublished, boolean isPhone) {
		// Builds id:language:flag:flag, with both flags mapped through keyForViewType; for
		// example, page 42 with display language English, published and not phone, gives
		// 42:English:phone:desktop.
		return pageIdAsString + ":" + keyForLocale(locale) + ":"
				+ keyForViewType(isComalaPublished) + ":"
				+ keyForViewType(isPhone);
	}

	protected static String keyForViewType(boolean isPhone) {
		return isPhone ? PHONE_VIEW : DESKTOP_VIEW;
	}

	protected static String keyForLocale(Locale locale) {
		// Recording the locale here is what lets reset(String) find this key again later.
		getKnownLocales().ensureContains(locale);
		// Only the language part enters the key, as display text in the JVM default locale.
		return locale.getDisplayLanguage();
	}

	public static synchronized String get(AbstractPage abstractPage,
			Locale locale, boolean isComalaPublished, boolean isPhone) {
		return getCache().get(
				cacheKey(abstractPage, locale, isComalaPublished, isPhone));
	}

	protected static Cache<String, String> getCache() {
		if (cache == null) {
			// The cache is created on first access, under a name read from localized text, with
			// the shared loader and settings.
			cache = Confluence
					.getCacheManager()
					.getCache(
							Confluence
									.getText("com.bravelix.themepress.instant.page.cache"),
							new InstantPageCacheLoader(), cacheSettings);
		}
		return cache;
	}

	public static BravelixList<Locale> getKnownLocales() {
		if (knownLocales == null) {
			knownLocales = new BravelixList<>();
		}
		return knownLocales;
	}

	protected static String pageIdFromKey(String cacheKey) {
		// The part before the first colon is the page id.
		return new BravelixList<>(BravelixString.split(cacheKey, ":")).first();
	}

	public static synchronized void put(AbstractPage abstractPage,
			Locale locale, boolean isComalaPublished, boolean isPhone,
			String renderedPage) {
		getCache().put(
				cacheKey(abstractPage, locale, isComalaPublished, isPhone),
				renderedPage);
	}

	public static synchronized void reset() {
		BravelixLog.logDebug(Confluence
				.getText("com.bravelix.themepress.instant.page.cache.reset.debug.all"));
		getCache().removeAll();
	}

	public static synchronized void reset(long pageId) {
		BravelixLog
				.logDebug(Confluence
						.getText("com.bravelix.themepress.instant.page.cache.reset.debug.id")
						+ pageId);
		String pageIdAsString = Long.toString(pageId);
		reset(pageIdAsString);
	}

	public static synchronized void reset(String pageId) {
		for (Locale locale : getKnownLocales()) {
			// These four removes cover every combination of the two flags for this locale.
			getCache().remove(cacheKey(pageId, locale, true, true));
			getCache().remove(cacheKey(pageId, locale, true, false));
			getCache().remove(cacheKey(pageId, locale, false, true));
			getCache().remove(cacheKey(pageId, locale, false, false));
		}
	}

	public static void reset(AbstractPage abstractPage) {
		BravelixLog
				.logDebug(Confluence
						.getText("com.bravelix.themepress.instant.page.cache.reset.debug.title")
						+ abstractPage.getTitle());
		// This method is not synchronized itself; the lock is taken inside reset(String).
		reset(abstractPage.getIdAsString());
	}
}
