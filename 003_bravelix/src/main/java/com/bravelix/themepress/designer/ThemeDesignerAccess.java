/*
 * Manages the group lists that control three designer tabs. The architect and page lists are kept
 * per space and the theme list is global, each held as a comma-joined data-store string. The add
 * and remove methods read the current list, change it and write it back. Additions are validated
 * as group names, and duplicates or absent entries are ignored. The has-access checks combine
 * these lists with the current user's admin rights, edit permission and group membership.
 */
package com.bravelix.themepress.designer;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.BravelixDataStore;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;

public class ThemeDesignerAccess {

	public static void addArchitectTabAccessGroup(String group, String spaceKey)
			throws Exception {
		// The list is loaded before validation, but an invalid name throws before anything is
		// written; a space that cannot be found means nothing is saved.
		BravelixList<String> groups = architectTabAccessGroups(spaceKey);
		if (!Confluence.isValidConfluenceGroupName(group)) {
			throw new Exception(Confluence.getText("bravelix.config.invalid.group"));
		}
		if (groups.contains(group)) {
			return;
		}
		groups.add(group);
		saveArchitectTabAccessGroups(groups, spaceKey);
	}

	public static boolean hasArchitectTabAccess(String spaceKey) {
		BravelixList<String> groups = architectTabAccessGroups(spaceKey);
		// Space admins always pass; otherwise access depends on Confluence.isGroupMember for the
		// stored groups. An empty list is not treated as open here, unlike in hasPageTabAccess.
		return (Confluence.canAdministerSpace(spaceKey) || Confluence
				.isGroupMember(groups));
	}

	public static void removeArchitectTabAccessGroup(String group,
			String spaceKey) {
		// The space is checked up front so that an unknown space exits before the list is read;
		// the save call checks it again.
		Space space = Confluence.getSpace(spaceKey);
		if (space == null) {
			return;
		}
		BravelixList<String> groups = architectTabAccessGroups(spaceKey);
		if (!groups.contains(group)) {
			return;
		}
		groups.remove(group);
		saveArchitectTabAccessGroups(groups, spaceKey);
	}

	protected static void saveArchitectTabAccessGroups(
			BravelixList<String> groups, String spaceKey) {
		Space space = Confluence.getSpace(spaceKey);
		if (space == null) {
			return;
		}
		BravelixDataStore.setString(
				space,
				"com.bravelix.themepress.access.groups.tab.architect",
				groups.join(","));
	}

	public static BravelixList<String> architectTabAccessGroups(String spaceKey) {
		Space space = Confluence.getSpace(spaceKey);
		if (space == null) {
			return new BravelixList<>();
		}
		return BravelixString.splitCommaSeparated(BravelixDataStore.getString(
				space, "com.bravelix.themepress.access.groups.tab.architect"));
	}

	public static void addPageTabAccessGroup(String group, String spaceKey)
			throws Exception {
		BravelixList<String> groups = pageTabAccessGroups(spaceKey);
		if (!Confluence.isValidConfluenceGroupName(group)) {
			throw new Exception(Confluence.getText("bravelix.config.invalid.group"));
		}
		if (groups.contains(group)) {
			return;
		}
		groups.add(group);
		savePageTabAccessGroups(groups, spaceKey);
	}

	public static boolean hasPageTabAccess(AbstractPage abstractPage) {
		if (abstractPage == null) {
			return false;
		}
		BravelixList<String> groups = pageTabAccessGroups(Confluence
				.getSpaceKey(abstractPage));
		// Edit permission is required in every case, so even a Confluence admin who cannot edit
		// the page is refused. With edit rights, an empty list admits everyone: with no groups
		// configured, a plain editor gets true.
		return Confluence.canEdit(abstractPage)
				&& (groups.isEmpty() || Confluence.isGroupMember(groups) || Confluence
						.isConfluenceAdministrator());
	}

	public static boolean hasPageTabAccess(String pageIdAsString) {
		// The id is looked up as a page or blog post; if the lookup yields null, the result is
		// false.
		return hasPageTabAccess(Confluence.getPageOrBlogPost(pageIdAsString));
	}

	public static void removePageTabAccessGroup(String group, String spaceKey) {
		Space space = Confluence.getSpace(spaceKey);
		if (space == null) {
			return;
		}
		BravelixList<String> groups = pageTabAccessGroups(spaceKey);
		if (!groups.contains(group)) {
			return;
		}
		groups.remove(group);
		savePageTabAccessGroups(groups, spaceKey);
	}

	protected static void savePageTabAccessGroups(BravelixList<String> groups,
			String spaceKey) {
		Space space = Confluence.getSpace(spaceKey);
		if (space == null) {
			return;
		}
		BravelixDataStore.setString(space,
				"com.bravelix.themepress.access.groups.tab.page",
				groups.join(","));
	}

	public static BravelixList<String> pageTabAccessGroups(String spaceKey) {
		Space space = Confluence.getSpace(spaceKey);
		if (space == null) {
			return new BravelixList<>();
		}
		return BravelixString.splitCommaSeparated(BravelixDataStore.getString(
				space, "com.bravelix.themepress.access.groups.tab.page"));
	}

	public static void addThemeTabAccessGroup(String group) throws Exception {
		BravelixList<String> groups = themeTabAccessGroups();
		if (!Confluence.isValidConfluenceGroupName(group)) {
			throw new Exception(Confluence.getText("bravelix.config.invalid.group"));
		}
		if (groups.contains(group)) {
			return;
		}
		groups.add(group);
		saveThemeTabAccessGroups(groups);
	}

	public static boolean hasThemeTabAccess() {
		// Global check: Confluence admins, or members of the theme-tab groups; no space rights are
		// involved.
		return Confluence.isConfluenceAdministrator()
				|| Confluence.isGroupMember(themeTabAccessGroups());
	}

	public static void removeThemeTabAccessGroup(String group) {
		BravelixList<String> groups = themeTabAccessGroups();
		if (!groups.contains(group)) {
			return;
		}
		groups.remove(group);
		saveThemeTabAccessGroups(groups);
	}

	protected static void saveThemeTabAccessGroups(BravelixList<String> groups) {
		// Theme-tab groups are not tied to a space and go through the String overload of the data
		// store.
		BravelixDataStore.setString("",
				"com.bravelix.themepress.access.groups.tab.theme",
				groups.join(","));
	}

	public static BravelixList<String> themeTabAccessGroups() {
		return BravelixString.splitCommaSeparated(BravelixDataStore.getString("",
				"com.bravelix.themepress.access.groups.tab.theme"));
	}

}
