/*
 * Turns a page into a stored string of the form id, ":::", title, and resolves such a string back
 * into a page. convert tries the title part as an architect page first, then the id part, and
 * finally the whole string as a layout title.
 */
package com.bravelix.themepress.model;

import com.atlassian.confluence.pages.Page;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.util.ThemePress;

public class StorableArchitecturePageReference {

	protected static final String DELIMITER = ":::";

	public static Page convert(String data) {
		if (!BravelixString.isSet(data)) {
			return null;
		}
		Page page = ThemePress.getArchitectPage(pageTitle(data));
		if (page == null) {
			page = (Page) Confluence.getPageOrBlogPost(pageId(data));
		}
		// A string without the delimiter reaches this step with its whole text used as the id, so
		// a bare layout title is looked up by title here.
		if (page == null && ThemePress.isLayoutPageTitle(data)) {
			page = ThemePress.getArchitectPage(data);
		}
		return page;
	}

	public static String pageId(String data) {
		// For "123:::.bravelix.menu.Main", pageId gives "123" and pageTitle gives
		// ".bravelix.menu.Main".
		int spot = data.indexOf(DELIMITER);
		return spot == -1 ? data : data.substring(0, spot);
	}

	public static String pageTitle(String data) {
		int spot = data.indexOf(DELIMITER);
		return spot == -1 ? "" : data.substring(spot + DELIMITER.length());
	}

	public static String data(Page aPage) {
		return aPage == null ? null : aPage.getIdAsString() + DELIMITER
				+ aPage.getTitle();
	}

	public static boolean dataMatches(String data, Page aPage) {
		return aPage == null ? false : data(aPage).equals(data);
	}

}
