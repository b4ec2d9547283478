/*
 * Keeps per-theme access groups for the whole instance in one data-store string. Entries are
 * joined by ::: and each entry is a comma list of the theme name followed by its groups, e.g.
 * Dark,devs,ops:::Light,users. Every read parses the full string into a fresh map, and every save
 * rebuilds and rewrites the whole string, so changes to returned lists take effect only once
 * saved.
 */
package com.bravelix.themepress.designer;

import com.bravelix.core.confluence.BravelixDataStore;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;

import java.util.HashMap;
import java.util.Map;

public class ThemePluginAccess {

	protected static final String THEME_DELIMITER = ":::";

	public static void addThemeAccessGroup(String group, String themeName) {
		BravelixList<String> groups = themeAccessGroups(themeName);
		if (groups.contains(group)) {
			return;
		}
		groups.add(group);
		saveThemeAccessGroups(groups, themeName);
	}

	public static boolean hasThemeAccess(String themeName) {
		return hasThemeAccess(themeName, themeAccessGroups(themeName));
	}

	/**
	 * Tests the removal of a group without saving it. If it was the only group, the list becomes
	 * empty and the theme counts as open: groups [devs] minus devs gives true for any user.
	 */
	public static boolean hasThemeAccessWithoutGroup(String themeName,
			String group) {
		BravelixList<String> groups = themeAccessGroups(themeName);
		groups.remove(group);
		return hasThemeAccess(themeName, groups);
	}

	protected static boolean hasThemeAccess(String themeName,
			BravelixList<String> groups) {
		// && binds before ||, so admins always pass, while others need a non-blank theme name and
		// either no groups or membership.
		return Confluence.isConfluenceAdministrator()
				|| BravelixString.isSet(themeName)
				&& (groups.isEmpty() || Confluence.isGroupMember(groups));
	}

	public static void removeThemeAccessGroup(String group, String themeName) {
		BravelixList<String> groups = themeAccessGroups(themeName);
		if (!groups.contains(group)) {
			return;
		}
		groups.remove(group);
		saveThemeAccessGroups(groups, themeName);
	}

	protected static void saveThemeAccessGroups(BravelixList<String> groups,
			String themeName) {
		Map<String, BravelixList> themeAccessGroups = themeAccessGroups();
		themeAccessGroups.put(themeName, groups);
		saveThemeAccessGroups(themeAccessGroups);
	}

	protected static void saveThemeAccessGroups(
			Map<String, BravelixList> themeAccessGroups) {
		BravelixList<String> themes = new BravelixList<>();
		for (String theme : themeAccessGroups.keySet()) {
			BravelixList<String> groups = themeAccessGroups.get(theme);
			// Themes with no groups are dropped, so removing a theme's last group removes its
			// whole entry.
			if (groups.isEmpty()) {
				continue;
			}
			BravelixList<String> parts = new BravelixList<>();
			parts.add(theme);
			parts.addAll(groups);
			themes.add(parts.join(","));
		}
		BravelixDataStore.setString("",
				"com.bravelix.themepress.access.groups.theme",
				themes.join(THEME_DELIMITER));
	}

	public static BravelixList<String> themeAccessGroups(String themeName) {
		BravelixList<String> themeEntry = themeAccessGroups().get(themeName);
		return themeEntry == null ? new BravelixList<>() : themeEntry;
	}

	protected static Map<String, BravelixList> themeAccessGroups() {
		Map<String, BravelixList> themeAccessGroups = new HashMap<>();
		String accessString = BravelixDataStore.getString("",
				"com.bravelix.themepress.access.groups.theme");
		for (String themeAccessString : BravelixString.split(accessString,
				THEME_DELIMITER)) {
			BravelixList<String> parts = BravelixString
					.splitCommaSeparated(themeAccessString);
			// An entry holding only a theme name carries no groups and is skipped; otherwise
			// objectsAfter supplies the group list.
			if (parts.size() < 2) {
				continue;
			}
			themeAccessGroups.put(parts.first(),
					parts.objectsAfter(parts.first()));
		}
		return themeAccessGroups;
	}
}
