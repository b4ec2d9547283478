/*
 * Stores per-space restrictions on page designs as data-store values: an on/off flag plus two
 * comma-joined lists of permitted page layout and page frame titles. visibleToUser decides from
 * these whether a design page is shown to the current user. Readers turn a null space into an
 * empty list, and writers return without saving; visibleToUser combines the flag, admin rights and
 * both lists.
 */
package com.bravelix.themepress.designer;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.BravelixDataStore;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;

import java.util.ArrayList;
import java.util.List;

public class PageDesignRestrictions {

	public static BravelixList<String> pageFrameRestrictionList(Space space) {
		if (space == null) {
			return new BravelixList<>();
		}
		// The stored string is split on commas, so a title only matches as a whole element.
		return BravelixString.splitCommaSeparated(BravelixDataStore.getString(
				space, "com.bravelix.themepress.restrict.page.frames.list"));
	}

	public static BravelixList<String> pageLayoutRestrictionList(Space space) {
		if (space == null) {
			return new BravelixList<>();
		}
		return BravelixString.splitCommaSeparated(BravelixDataStore.getString(
				space, "com.bravelix.themepress.restrict.page.layouts.list"));
	}

	public static boolean restrictPageDesigns(Space space) {
		return BravelixDataStore.getBoolean(space,
				"com.bravelix.themepress.restrict.page.designs");
	}

	public static void savePageFrameRestrictionList(Space space,
			List<String> pageFrameTitles) {
		if (space == null) {
			return;
		}
		if (pageFrameTitles == null) {
			// A null list is saved as an empty string, which clears the stored restrictions.
			pageFrameTitles = new ArrayList<>();
		}
		String listAsString = new BravelixList<>(pageFrameTitles).join(",");
		BravelixDataStore.setString(space,
				"com.bravelix.themepress.restrict.page.frames.list", listAsString);
	}

	public static void savePageLayoutRestrictionList(Space space,
			List<String> pageLayoutTitles) {
		if (space == null) {
			return;
		}
		if (pageLayoutTitles == null) {
			pageLayoutTitles = new ArrayList<>();
		}
		String listAsString = new BravelixList<>(pageLayoutTitles).join(",");
		BravelixDataStore.setString(space,
				"com.bravelix.themepress.restrict.page.layouts.list", listAsString);
	}

	public static void saveRestrictPageDesigns(Space space,
			boolean shouldRestrict) {
		if (space == null) {
			return;
		}
		BravelixDataStore.setBoolean(space,
				"com.bravelix.themepress.restrict.page.designs", shouldRestrict);
	}

	// Check if this designer should be visible to the logged in user
	public static boolean visibleToUser(Space space, Page pageDesign) {
		// only restrict if restriction set
		if (!restrictPageDesigns(space)) {
			return true;
		}

		// always consider visible if Confluence admin or space admin
		String title = pageDesign.getTitle();
		// With the restriction on, a user who is not an admin sees a design only when its exact
		// title is in the layout list or the frame list; either list is enough.
		return Confluence.isConfluenceAdministrator()
				|| Confluence.canAdministerSpace(space)
				|| pageLayoutRestrictionList(space).contains(title)
				|| pageFrameRestrictionList(space).contains(title);
	}
}
