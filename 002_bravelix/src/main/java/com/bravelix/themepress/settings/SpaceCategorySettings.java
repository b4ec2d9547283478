/*
 * Loads per-category space settings from a JSON file into a static map on first use, then answers
 * lookups for a space by checking which of the configured categories the space carries. Every
 * lookup goes through getSpaceCategorySettings(), the one lazy loader, and reset() clears the map
 * so the next lookup rereads the file. If reading or parsing fails, an empty map is kept instead,
 * so every lookup then returns null. uploadSettings() parses a new file first, moves it over the
 * stored file only if that parse succeeds, and then calls ThemePress.resetCaches().
 */
package com.bravelix.themepress.settings;

import com.atlassian.confluence.json.parser.JSONArray;
import com.atlassian.confluence.json.parser.JSONObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixMap;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.util.ThemePress;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * SpaceCategorySettings contains the settings for space categories that may be
 * specified as an .json file.
 *
 */

public class SpaceCategorySettings {

	public static final String SPACE_CATEGORY_SETTINGS_FILENAME = "space-category-settings.json";

	protected static final String SPACE_CATEGORY_SETTINGS_KEY = "categories";
	protected static final String CATEGORY_KEY = "category";
	protected static final String SETTINGS_KEY = "settings";
	protected static final String THEME_NAME_KEY = "themeName";
	protected static final String LOGO_TARGET_KEY = "logoTarget";
	protected static final String BANNER_TITLE_KEY = "bannerTitle";
	protected static final String HEADER_TITLE_KEY = "headerTitle";
	protected static final String MENU_TITLE_KEY = "menuTitle";
	protected static final String HOME_PAGE_LAYOUT_TITLE_KEY = "homeLayoutTitle";
	protected static final String LAYOUT_TITLE_KEY = "layoutTitle";
	protected static final String BLOG_LAYOUT_TITLE_KEY = "blogLayoutTitle";
	protected static final String FOOTER_TITLE_KEY = "footerTitle";

	/**
	 * Keyed by category name; null before the first load and again after reset(), otherwise shared
	 * by all callers.
	 */
	protected static Map<String, SpaceArchitectSettings> spaceCategorySettings;

	/**
	 * Lists the category names of the loaded map in the order BravelixMap.sortedKeys() returns
	 * them.
	 */
	public static List<String> getCategories() {
		return new BravelixMap<String, SpaceArchitectSettings>(getSpaceCategorySettings()).sortedKeys();
	}

	public static SpaceArchitectSettings getSpaceArchitectSettings(Space aSpace) {
		if(aSpace == null) {
			return null;
		}
		// The key set comes from a HashMap, so if a space carries two categories that both have
		// settings, which one wins depends on the map's order and not on the file's order.
		for(String category : getSpaceCategoriesWithSettings()) {
			if(Confluence.spaceHasCategory(aSpace.getKey(), category)) {
				return getSpaceCategorySettings().get(category);
			}
		}
		return null;
	}

	protected static Set<String> getSpaceCategoriesWithSettings() {
		return getSpaceCategorySettings().keySet();
	}

	/**
	 * Maps a page key to one title from the space's category settings; unknown keys and spaces
	 * without category settings give null.
	 */
	public static String getSpaceCategoryArchitectPage(Space aSpace, String key, AbstractPage forPage) {
		SpaceArchitectSettings settings = getSpaceArchitectSettings(aSpace);
		if(settings == null) {
			return null;
		}

		if("com.bravelix.space.banner.page".equals(key)) {
			return settings.getBannerTitle();
		}
		else if("com.bravelix.space.header.page".equals(key)) {
			return settings.getHeaderTitle();
		}
		else if("com.bravelix.space.menu.page".equals(key)) {
			return settings.getMenuTitle();
		}
		else if("com.bravelix.space.footer.page".equals(key)) {
			return settings.getFooterTitle();
		}
		else if("com.bravelix.space.blog.layout.page".equals(key)) {
			return settings.getBlogLayoutTitle();
		}
		else if("com.bravelix.space.layout.page".equals(key)
				&& Confluence.isHomePage(forPage)
				&& BravelixString.isSet(settings.getHomePageLayoutTitle())) {
			return settings.getHomePageLayoutTitle();
		}
		else if("com.bravelix.space.layout.page".equals(key)) {
			return settings.getLayoutTitle();
		}
		return null;
	}

	/**
	 * @return The page to use for the home page layout for this space category; null
	 * if there is no category for this home page
	 */
	public static Page getSpaceCategoryHomePageLayoutOverride(AbstractPage aPage) {
		// Non-home pages return null before any settings lookup is made.
		if(!Confluence.isHomePage(aPage)) {
			return null;
		}
		SpaceArchitectSettings spaceArchitectSettings = getSpaceArchitectSettings(aPage.getSpace());
		if(spaceArchitectSettings == null) {
			return null;
		}
		// Looked up by the category's home layout name through ThemePress.getArchitectPage.
		return ThemePress.getArchitectPage(spaceArchitectSettings.getHomePageLayoutName());
	}

	public static String getSpaceCategoryLogoTargetSpaceKey(Space aSpace) {
		SpaceArchitectSettings settings = getSpaceArchitectSettings(aSpace);
		return (settings == null) ? null : settings.getLogoTargetSpaceKey();
	}

	public static SpaceArchitectSettings getSpaceCategorySettings(String categoryName) {
		return getSpaceCategorySettings().get(categoryName);
	}

	/**
	 * Synchronized so that callers arriving together before the first load trigger only one file
	 * read.
	 */
	protected static synchronized Map<String, SpaceArchitectSettings> getSpaceCategorySettings() {
		if(spaceCategorySettings != null) {
			return spaceCategorySettings;
		}
		try {
			spaceCategorySettings = readSpaceCategorySettingsFromFile(getSpaceCategorySettingsFile());
		}
		catch(Exception ex) {
			// A missing file is normal and stays silent; an error is logged only when the file
			// exists but could not be read or parsed. The empty map is cached, so nothing is
			// retried until reset().
			if(getSpaceCategorySettingsFile().exists()) {
				BravelixLog.logError("Failed to read space-category-settings.json", ex);
			}
			spaceCategorySettings = new HashMap<>();
		}
		return spaceCategorySettings;
	}

	public static File getSpaceCategorySettingsFile() {
		return BravelixFile.getBravelixFile(SPACE_CATEGORY_SETTINGS_FILENAME);
	}


	public static String getSpaceCategoryThemeName(Space aSpace) {
		SpaceArchitectSettings settings = getSpaceArchitectSettings(aSpace);
		return (settings == null) ? null : settings.getThemeName();
	}

	/**
	 * Expects {"categories":[{"category":name,"settings":{themeName, logoTarget, bannerTitle,
	 * headerTitle, menuTitle, homeLayoutTitle, layoutTitle, blogLayoutTitle, footerTitle}}]}, each
	 * settings value read with getString.
	 */
	protected static Map<String, SpaceArchitectSettings> readSpaceCategorySettingsFromFile(File settingsFile)
			throws Exception {

		Map<String, SpaceArchitectSettings> settingsMap = new HashMap<>();

		String fileContents = BravelixFile.readFile(settingsFile);
		JSONObject allSettingsJSON = new JSONObject(fileContents);
		JSONArray allCategoriesJSON = allSettingsJSON.getJSONArray(SPACE_CATEGORY_SETTINGS_KEY);

		for(int i = 0; i < allCategoriesJSON.length(); i++) {
			JSONObject categoryJSON = allCategoriesJSON.getJSONObject(i);
			String category = categoryJSON.getString(CATEGORY_KEY);

			JSONObject settingsJSON = categoryJSON.getJSONObject(SETTINGS_KEY);
			SpaceArchitectSettings settings = new SpaceArchitectSettings(
					settingsJSON.getString(THEME_NAME_KEY),
					settingsJSON.getString(LOGO_TARGET_KEY),
					settingsJSON.getString(BANNER_TITLE_KEY),
					settingsJSON.getString(HEADER_TITLE_KEY),
					settingsJSON.getString(MENU_TITLE_KEY),
					settingsJSON.getString(HOME_PAGE_LAYOUT_TITLE_KEY),
					settingsJSON.getString(LAYOUT_TITLE_KEY),
					settingsJSON.getString(BLOG_LAYOUT_TITLE_KEY),
					settingsJSON.getString(FOOTER_TITLE_KEY));

			// A category name that appears twice keeps only its last entry, because put replaces
			// the earlier one.
			settingsMap.put(category, settings);
		}

		return settingsMap;
	}

	/**
	 * Forces the next lookup to read the settings file again.
	 */
	public static void reset() {
		spaceCategorySettings = null;
	}

	public static void uploadSettings(File uploadedFile) throws Exception {
		// The parsed result is thrown away; this call only has to throw on a bad file, which stops
		// the move and leaves the stored file unchanged.
		readSpaceCategorySettingsFromFile(uploadedFile); // check that file contents has correct format
		Files.move(uploadedFile.toPath(), getSpaceCategorySettingsFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Runs after the move, so caches that are rebuilt read the new file.
		ThemePress.resetCaches();
	}
}
