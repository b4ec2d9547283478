/*
 * Answers questions about architect pages: whether a page is the configured default layout or
 * default blog layout, and which pages point at a given layout through stored metadata.
 */
package com.bravelix.themepress.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.settings.BravelixThemeSettings;

import java.util.ArrayList;
import java.util.List;

public class ArchitectPageManager {

	/**
	 * Return true if the specified page is the Theme Press default blog layout
	 */
	public static boolean isDefaultBlogLayout(Page aPage) {
		return aPage.equals(BravelixThemeSettings.getDefaultBlogLayout());
	}

	public static boolean isDefaultLayout(Page aPage) {
		return aPage.equals(BravelixThemeSettings.getDefaultLayout());
	}

	/**
	 * Returns an empty list for a null layout. Otherwise it visits every page of every space and
	 * reads the layout reference from its metadata. Pages with no reference are skipped, and a
	 * page is kept when the page id taken from the reference equals the layout's id.
	 */
	public static List<AbstractPage> pagesUsingLayout(Page layoutPage) {
		List<AbstractPage> pages = new ArrayList<AbstractPage>();
		if (layoutPage == null) {
			return pages;
		}
		String layoutPageId = layoutPage.getIdAsString();
		for (Space space : Confluence.getAllSpaces()) {
			for (AbstractPage page : Confluence.getAllAbstractPages(space)) {
				String data = Confluence.getMetaData(page, "com.bravelix.themepress.layout.page.id");
				String pageLayoutId = BravelixString.isSet(data) ? StorableArchitecturePageReference.pageId(data) : null;
				if (layoutPageId.equals(pageLayoutId)) {
					pages.add(page);
				}
			}
		}
		return pages;
	}

}
