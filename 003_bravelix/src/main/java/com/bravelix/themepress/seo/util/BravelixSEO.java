/*
 * Reads and writes per-page SEO settings as string content properties through Confluence's content
 * property manager. The settings are the window title, the meta description and a redirect target.
 * Each getter has three overloads: a page id as a long or a String is resolved with
 * Confluence.getPageOrBlogPost and then passed to the AbstractPage form. All reads go through
 * getValue and all writes go through setValue, so the property store is their only shared state.
 */
package com.bravelix.themepress.seo.util;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.seo.model.SEO;

public class BravelixSEO
{
	public static final String REDIRECT_PAGE = "com.zenfoundation.redirect.page";

	public static String getMetaDescription(long pageId)
	{
		return getMetaDescription(Confluence.getPageOrBlogPost(pageId));
	}

	public static String getMetaDescription(String pageIdAsString)
	{
		return getMetaDescription(Confluence.getPageOrBlogPost(pageIdAsString));
	}

	public static String getMetaDescription(AbstractPage abstractPage)
	{
		return getValue(abstractPage, SEO.SEO_META_DESCRIPTION, null);
	}

	public static String getWindowTitle(long pageId)
	{
		return getWindowTitle(Confluence.getPageOrBlogPost(pageId));
	}

	public static String getWindowTitle(String pageIdAsString)
	{
		return getWindowTitle(Confluence.getPageOrBlogPost(pageIdAsString));
	}

	public static String getWindowTitle(AbstractPage abstractPage)
	{
		return getValue(abstractPage, SEO.SEO_WINDOW_TITLE, null);
	}

	/**
	 * Returns the stored string, or defaultValue when no property exists under aKey; every caller
	 * here passes null, so a missing setting comes back as null.
	 */
	protected static String getValue(
		ContentEntityObject ceo,
		String aKey,
		String defaultValue)
	{
		String value =
			Confluence.getContentPropertyManager().getStringProperty(ceo, aKey);
		return value == null ? defaultValue : value;
	}

	public static String getRedirectPage(String pageIdAsString)
	{
		return getRedirectPage(Confluence.getPageOrBlogPost(pageIdAsString));
	}

	public static String getRedirectPage(long pageId)
	{
		return getRedirectPage(Confluence.getPageOrBlogPost(pageId));
	}

	public static String getRedirectPage(AbstractPage abstractPage)
	{
		return getValue(abstractPage, REDIRECT_PAGE, null);
	}

	public static void setRedirectPage(
		AbstractPage abstractPage,
		String aString)
	{
		setValue(abstractPage, REDIRECT_PAGE, aString);
	}

	public static String getRedirectPageURL(String pageIdAsString)
	{
		return getRedirectPageURL(Confluence.getPageOrBlogPost(pageIdAsString));
	}

	public static String getRedirectPageURL(long pageId)
	{
		return getRedirectPageURL(Confluence.getPageOrBlogPost(pageId));
	}

	/**
	 * Builds an absolute link by adding the page's URL path to the base URL; returns null when no
	 * page is found for the stored redirect value.
	 */
	public static String getRedirectPageURL(AbstractPage abstractPage)
	{
		String title = getRedirectPage(abstractPage);
		Page page = Confluence.getPageFromSpaceKeyAndTitle(title);
		if (page == null)
		{
			return null;
		}
		String url = Confluence.getBaseUrl() + page.getUrlPath();
		// Keeps any anchor from the stored value: for "Home#intro", "#intro", including the '#',
		// is appended to the page URL.
		int spot = title.indexOf("#");
		if (spot != -1)
		{
			url += title.substring(spot);
		}
		return url;
	}

	public static void setMetaDescription(
		AbstractPage abstractPage,
		String aString)
	{
		setValue(abstractPage, SEO.SEO_META_DESCRIPTION, aString);

	}

	protected static void setValue(
		ContentEntityObject ceo,
		String aKey,
		String aValue)
	{
		Confluence.getContentPropertyManager().setStringProperty(
			ceo,
			aKey,
			aValue);
	}

	public static void setWindowTitle(AbstractPage abstractPage, String aString)
	{
		setValue(abstractPage, SEO.SEO_WINDOW_TITLE, aString);
	}
}
