/*
 * Maps space categories to SpaceArchitectSettings read from a JSON file and answers per-space
 * lookups by finding a category the space belongs to. getSpaceCategorySettings reads the map once
 * into a static field and reuses it until reset clears it, and every lookup goes through that
 * accessor. getSpaceArchitectSettings picks the settings for a space. The page-title, theme-name,
 * logo-target and home-layout helpers build on it and return null when no category matches.
 * uploadSettings checks a new file by parsing it, moves it into place and then resets the
 * ThemePress caches.
 */
package com.bravelix.themepress.settings;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixMap;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.util.ThemePress;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SpaceCategorySettings {
  public static List<String> getCategories() {
    BravelixMap map = new BravelixMap(getSpaceCategorySettings());
    return map.sortedKeys();
  }

  public static SpaceArchitectSettings getSpaceArchitectSettings(Space aSpace) {
    if (aSpace == null)
      return null;
    // The HashMap key order is unspecified, so a space tagged with several configured categories
    // gets whichever match is met first.
    for (String category : getSpaceCategoriesWithSettings()) {
      if (Confluence.spaceHasCategory(aSpace.getKey(), category))
        return getSpaceCategorySettings().get(category);
    }
    return null;
  }

  protected static Set<String> getSpaceCategoriesWithSettings() {
    return getSpaceCategorySettings().keySet();
  }

  public static String getSpaceCategoryArchitectPage(Space aSpace,
      String key, AbstractPage forPage) {
    SpaceArchitectSettings settings = getSpaceArchitectSettings(aSpace);
    if (settings == null)
      return null;

    // Each known key selects one title, and any other key returns null. For the layout key, a home
    // page whose settings set a home layout name gets the home layout title; "wide", for example,
    // gives ".bravelix.layout.wide". Other pages, or an empty home layout name, fall through to
    // the regular layout title.
    if ("com.bravelix.space.banner.page".equals(key))
      return settings.getBannerTitle();
    else if ("com.bravelix.space.header.page".equals(key))
      return settings.getHeaderTitle();
    else if ("com.bravelix.space.menu.page".equals(key))
      return settings.getMenuTitle();
    else if ("com.bravelix.space.footer.page".equals(key))
      return settings.getFooterTitle();
    else if ("com.bravelix.space.blog.layout.page".equals(key)) {
      return settings.getBlogLayoutTitle();
    } else if ("com.bravelix.space.layout.page".equals(key)
        && Confluence.isHomePage(forPage)
        && BravelixString.isSet(settings.getHomePageLayoutName())) {
      return settings.getHomePageLayoutTitle();
    } else if ("com.bravelix.space.layout.page".equals(key)) {
      return settings.getLayoutTitle();
    }
    return null;
  }

  public static Page getSpaceCategoryHomePageLayoutOverride(AbstractPage aPage) {
    if (!Confluence.isHomePage(aPage))
      return null;

    SpaceArchitectSettings spaceArchitectSettings = getSpaceArchitectSettings(aPage.getSpace());
    if (spaceArchitectSettings == null)
      return null;
    // Passes the bare home layout name, not the prefixed title.
    return ThemePress.getArchitectPage(spaceArchitectSettings
        .getHomePageLayoutName());
  }

  public static String getSpaceCategoryLogoTargetSpaceKey(Space aSpace) {
    SpaceArchitectSettings settings = getSpaceArchitectSettings(aSpace);
    return settings == null ? null : settings.getLogoTargetSpaceKey();
  }

  public static SpaceArchitectSettings getSpaceCategorySettings(
      String categoryName) {
    return getSpaceCategorySettings().get(categoryName);
  }

  protected static Map<String, SpaceArchitectSettings> getSpaceCategorySettings() {
    if (spaceCategorySettings == null) {
      try {
        // A missing file yields an empty map without error. On any failure the message is logged
        // only if the file exists, and an empty map is cached, so a broken file is not read again
        // until reset.
        spaceCategorySettings = readSpaceCategorySettingsFromFile(getSpaceCategorySettingsFile());
      } catch (Exception ex) {
        if (getSpaceCategorySettingsFile().exists())
          BravelixLog.logError("Failed to read space-category-settings.json", ex);
        spaceCategorySettings = new HashMap<String, SpaceArchitectSettings>();
      }
    }
    return spaceCategorySettings;
  }

  public static File getSpaceCategorySettingsFile() {
    return BravelixFile.getBravelixFile(SPACE_CATEGORY_SETTINGS_FILENAME);
  }

  public static String getSpaceCategoryThemeName(Space aSpace) {
    SpaceArchitectSettings settings = getSpaceArchitectSettings(aSpace);
    return settings == null ? null : settings.getThemeName();
  }

  protected static Map<String, SpaceArchitectSettings> readSpaceCategorySettingsFromFile(
      File settingsFile) throws Exception {
    Map<String, SpaceArchitectSettings> settingsMap = new HashMap<String, SpaceArchitectSettings>();

    if (settingsFile == null || !settingsFile.exists()) {
      return settingsMap;
    }

    String fileContents = BravelixFile.readFile(settingsFile);
    // The expected shape is an object with a "categories" array whose entries each hold a
    // "category" string and a "settings" object with all nine string keys below. getString throws
    // on a missing key, so one incomplete entry fails the whole file.
    JSONObject allSettingsJSON = new JSONObject(fileContents);
    JSONArray allCategoriesJSON = allSettingsJSON
        .getJSONArray(SPACE_CATEGORY_SETTINGS_KEY);
    for (int i = 0; i < allCategoriesJSON.length(); ++i) {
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
      // A repeated category name keeps its later entry.
      settingsMap.put(category, settings);
    }
    return settingsMap;
  }

  public static void reset() {
    // The next lookup rereads the file.
    spaceCategorySettings = null;
  }

  public static void uploadSettings(File uploadedFile) throws Exception {
    // Make sure the uploaded file is a valid settings file. This will
    // throw an exception if it is not.
    readSpaceCategorySettingsFromFile(uploadedFile);
    // If the file cannot be moved into place, the old settings stay and an exception is thrown.
    if (!uploadedFile.renameTo(BravelixFile
        .getBravelixFile(SPACE_CATEGORY_SETTINGS_FILENAME)))
      throw new Exception("Failed to replace " + SPACE_CATEGORY_SETTINGS_FILENAME);
    // This runs only after the new file is in place, so anything reloaded afterwards comes from
    // it.
    ThemePress.resetCaches();
  }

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
   * Null means the map has not been loaded yet.
   */
  protected static Map<String, SpaceArchitectSettings> spaceCategorySettings;
}
