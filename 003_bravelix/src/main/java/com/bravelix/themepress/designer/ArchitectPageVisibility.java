/*
 * Keeps a list of space categories for each page, stored as one comma-joined string under a fixed
 * raw-data key, and uses it to decide in which spaces the page is visible. The add and remove
 * methods read the stored list, change it only when the category is absent or present, and write
 * it back. isVisible reads the same list.
 */
package com.bravelix.themepress.designer;

import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;

public class ArchitectPageVisibility {
	// ------------------------------------------------------- CLASS CONSTANTS

	protected static final String ARCHITECT_PAGE_SPACE_CATEGORIES_KEY = "com.bravelix.themepress.architect.page.space.categories";

	// ------------------------------------------------------- ACCESSORS

	public static void addArchitectTabAccessGroup(String category,
			AbstractPage abstractPage) {
		BravelixList<String> categories = architectPageSpaceCategories(abstractPage);
		// Skipping a category already present keeps each category stored once and avoids a save
		// that would change nothing.
		if (categories.contains(category))
			return;
		categories.add(category);
		saveArchitectPageSpaceCategories(categories, abstractPage);
	}

	public static boolean isVisible(AbstractPage abstractPage, String spaceKey) {
		BravelixList<String> categories = architectPageSpaceCategories(abstractPage);
		// An empty list means no restriction, so the page is visible in every space. For example,
		// a stored value of "docs,hr" makes the page visible only in spaces that have the docs or
		// hr category.
		return categories.isEmpty()
				|| Confluence.spaceHasAnyCategory(spaceKey, categories);
	}

	public static void removeArchitectTabAccessGroup(String category,
			AbstractPage abstractPage) {
		if (abstractPage == null)
			return;
		BravelixList<String> categories = architectPageSpaceCategories(abstractPage);
		// Removing a category that is not stored returns early, so no raw data is written.
		if (!categories.contains(category))
			return;
		categories.remove(category);
		saveArchitectPageSpaceCategories(categories, abstractPage);
	}

	protected static void saveArchitectPageSpaceCategories(
			BravelixList<String> categories, AbstractPage abstractPage) {
		// With a null page there is nowhere to store the list, so the change is dropped; this also
		// covers add calls made with a null page.
		if (abstractPage == null)
			return;
		Confluence.saveRawData(ARCHITECT_PAGE_SPACE_CATEGORIES_KEY,
				categories.join(","), abstractPage);
	}

	public static BravelixList<String> architectPageSpaceCategories(
			AbstractPage abstractPage) {
		// A null page yields an empty list, which isVisible treats as visible everywhere.
		if (abstractPage == null)
			return new BravelixList<String>();
		return BravelixString.splitCommaSeparated(Confluence.getRawData(
				ARCHITECT_PAGE_SPACE_CATEGORIES_KEY, abstractPage));
	}
}
