/*
 * Holds one theme's settings, read from that theme's properties file, and answers typed questions
 * about them: colors, fonts, header and link behaviour, and extra CSS and script files. Callers
 * obtain instances through getThemeProperties, which looks them up in a shared cache keyed by
 * theme name and stores a new instance on a miss. reset drops that entry and the browser tweaker
 * entry, so the next lookup rebuilds from the file. Theme color names such as $primaryColor and
 * RGB values are mapped both ways through two lazily built maps. Font family stacks are shortened
 * into fontFamilyN variables that are written back into the file, and settings can be read raw or
 * with $-references resolved by repeated Velocity rendering.
 */
package com.bravelix.themepress.settings;

import com.atlassian.core.util.PropertyUtils;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixColor;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixMap;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.model.BrowserTweakerCache;
import com.bravelix.themepress.model.ThemePropertiesCacheAcccessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Settings of a theme, read from the theme's properties file.
 */
public class ThemeProperties
		extends AbstractThemeProperties
		implements Serializable {

	private static final long serialVersionUID = 1;

	/**
	 * The accessor can return null, and resetCache, remove and getThemeProperties each check for
	 * that before use.
	 */
	public static ThemePropertiesCache getThemePropertiesCache() {
		return ThemePropertiesCacheAcccessor.getThemePropertiesCache();
	}

	/**
	 * Empties the whole shared cache, so the settings of every theme are rebuilt on their next
	 * lookup; without a cache this does nothing.
	 */
	public static void resetCache() {
		if (getThemePropertiesCache() != null) {
			getThemePropertiesCache().reset();
		}
	}

	public static void remove(String themeName) {
		if (getThemePropertiesCache() != null) {
			getThemePropertiesCache().remove(themeName);
		}
	}

	protected String themeName;
	/**
	 * Built lazily by getThemeColorsToRGB from the ten palette settings; its keys carry a leading
	 * $, such as $primaryColor.
	 */
	protected Map<String, String> themeColorsToRGB;
	/**
	 * Inverse of themeColorsToRGB, built on first use by getRgbColorsToTheme.
	 */
	protected Map<String, String> rgbColorsToTheme;
	/**
	 * Parsed form of the bravelixFontFamilies setting, mapping a name to its font stack;
	 * getFontFamilies fills it once and keeps it for the life of this instance.
	 */
	protected Map<String, String> fontFamilies;

	/**
	 * Protected, so callers go through getThemeProperties and share the cached instance.
	 */
	protected ThemeProperties(String themeName) {
		this.themeName = themeName;
	}

	/**
	 * Without a cache, each call returns a fresh instance with an empty theme name and stores
	 * nothing. Otherwise a miss creates an instance and puts it under themeName, so later calls
	 * share it and its lazily built maps until it is removed, reset or expires.
	 */
	public static ThemeProperties getThemeProperties(String themeName) {
		if (getThemePropertiesCache() == null) {
			return new ThemeProperties("");
		}
		ThemeProperties themeProperties
				= getThemePropertiesCache().getThemeProperties(themeName);
		if (themeProperties == null) {
			themeProperties = new ThemeProperties(themeName);
			getThemePropertiesCache().put(themeName, themeProperties);
		}
		return themeProperties;
	}

	/**
	 * convertFontFamilies calls this after rewriting the file, so the next lookup reads the new
	 * values instead of the stale cached ones.
	 */
	public static void reset(String themeName) {
		remove(themeName);
		BrowserTweakerCache.reset(themeName);
	}

	public String headerAllowedFor() {
		return get(ALLOW_HEADER_FOR);
	}

	/**
	 * Compares exactly with "anonymous", so an unset setting gives false.
	 */
	public boolean headerAllowedForAnonymous() {
		return ANONYMOUS.equals(headerAllowedFor());
	}

	public boolean isSearchBoxInHeader() {
		return getBoolean(QUICK_SEARCH_RELOCATE);
	}

	public boolean isStickyHeader() {
		return getBoolean(STICKY_HEADER);
	}

	/**
	 * Convert a color to its value. The input color can be in the
	 * $primaryColor form and if so, will be converted to #RGB. If no value is
	 * found, the input is returned.
	 */
	public String convertColor(String color) {
		// Unset input is returned unchanged, and so is any name that getColorValue cannot resolve.
		// For example, "$primaryColor" with primaryColor set to #336699 becomes #336699.
		if (BravelixString.isSet(color)) {
			String namedColor = getColorValue(color);
			if (BravelixString.isSet(namedColor)) {
				color = namedColor;
			}
		}
		return color;
	}

	/**
	 * Compress redundant lengthy font families into shorter names, and store
	 * references to the name in the associated name field. <br>
	 * <br>
	 * Font families that match ignoring white space and case compress to the
	 * same name (fontFamily1, fontFamily2, ...). The names and their families
	 * are stored in bravelixFontFamilies.
	 */
	public String convertFontFamilies()
			throws IOException, ExecutionException {

		// The theme whose file receives the rewritten font properties and the generated family
		// list.
		ThemePlugin theme = ThemePlugin.readTheme(getThemeName());
		// The first map pairs a generated name with the first family text seen; the second detects
		// families that differ only in whitespace or case.
		Map<String, String> namesToFamilies = new HashMap<>();
		Map<String, String> comparableFamiliesToNames = new HashMap<>();
		// Advances only when a new distinct family is found, so names run fontFamily1, fontFamily2
		// and so on without gaps.
		int familyNumber = 1;
		// Iterates the raw file settings in hash order, not file order, so which family gets which
		// number follows that order.
		for (Object key : defaultSettings().keySet()) {
			if (!(key instanceof String)) {
				continue;
			}
			String property = (String) key;
			if (!property.endsWith(FONT_FAMILY_SUFFIX)) {
				continue;
			}
			String family = get(property);
			if (!BravelixString.isSet(family)) {
				continue;
			}
			// For example, "Helvetica Neue, Arial" and "helvetica neue,arial" both become
			// "helveticaneue,arial" and share one name.
			String comparableFamily = family.replaceAll("\\s+", "")
					.toLowerCase();
			String name = comparableFamiliesToNames.get(comparableFamily);
			if (!BravelixString.isSet(name)) {
				name = FONT_FAMILY_NAME_PREFIX + familyNumber;
				comparableFamiliesToNames.put(comparableFamily, name);
				namesToFamilies.put(name, family);
				familyNumber++;
			}
			// Every matching property, whether its family is new or a duplicate, is rewritten to
			// reference the name, such as $fontFamily1.
			theme.updateProperty(property, "$" + name);
		}
		StringBuilder familyBuilder = new StringBuilder();
		List<String> familyNames = new ArrayList<>(namesToFamilies.keySet());
		// Sorting keeps the output stable. The sort is lexical, so fontFamily10 comes before
		// fontFamily2.
		Collections.sort(familyNames);
		for (String name : familyNames) {
			// Each entry has the form "fontFamily1: <family>;", which is the format
			// getFontFamilies parses back.
			familyBuilder.append(name)
					.append(": ")
					.append(namesToFamilies.get(name))
					.append(";");
		}
		String fontFamiliesString = familyBuilder.toString();
		theme.updateProperty(FONT_FAMILIES, fontFamiliesString);
		reset(getThemeName());
		return fontFamiliesString;
	}

	@Override
	protected Map defaultSettings() {
		// The file is loaded on top of the backward compatibility defaults, so a value in the file
		// replaces a default.
		try {
			String fileContents = BravelixFile.readFile(getPropertiesFile());
			Properties props = new Properties();
			addBackwardCompatibilityDefaults(props);
			props.load(new StringReader(fileContents));
			Collection values = props.values();
			// Removing through the values view drops one mapping per call, so the loop repeats
			// until no empty value is left. A key the file sets to blank therefore ends up absent,
			// along with any default it replaced.
			while (values.remove(""))
				;
			return props;
		} catch (FileNotFoundException e) {
			BravelixLog.logError("Failed to read theme settings from file: "
					+ getPropertiesFile(), e);
			return new Properties();
		} catch (IOException e) {
			BravelixLog.logError("Failed to read theme settings from file: "
					+ getPropertiesFile(), e);
			return new Properties();
		}
	}

	public String getBodyTextColor() {
		return get(BODY_TEXT_COLOR);
	}

	public String getCanvasBackgroundColor() {
		return get(CANVAS_BACKGROUND_COLOR);
	}

	public String getCanvasBackgroundColorValue() {
		return getColorValue(getCanvasBackgroundColor());
	}

	public String getColorName(String anRGB) {
		// Unset input and a bare "#" are returned unchanged.
		if (!BravelixString.isSet(anRGB) || anRGB.equals("#")) {
			return anRGB;
		}
		// The theme palette is tried first, then the named color table. Each is tried with the
		// given form and then with the leading # toggled. For example, if whiteColor is #ffffff,
		// "ffffff" yields $whiteColor. Anything not found is returned as given.
		String name = getRgbColorsToTheme().get(anRGB);
		if (name == null) {
			name = getRgbColorsToTheme().get(
					anRGB.startsWith("#") ? anRGB.substring(1) : "#" + anRGB);
		}
		if (name == null) {
			name = BravelixColor.getRgbColorsToName().get(anRGB);
		}
		if (name == null) {
			name = BravelixColor.getRgbColorsToName().get(
					anRGB.startsWith("#") ? anRGB.substring(1) : "#" + anRGB);
		}
		return name == null ? anRGB : name;
	}

	/**
	 * Map a theme color name to a color value. Also map a color name (like
	 * "white") to its RGB value.
	 */
	public String getColorValue(String aColorName) {
		// Unset input and a lone "$" are returned unchanged, and "transparent" passes straight
		// through.
		if (BravelixString.isSet(aColorName) && !aColorName.equals("$")) {
			if ("transparent".equals(aColorName)) {
				return aColorName;
			}
			// The palette is searched with a $ added when missing, so "primaryColor" and
			// "$primaryColor" both give the primaryColor setting.
			for (Map.Entry<String, String> entry
					: getThemeColorsToRGB().entrySet()) {
				if (entry.getKey().equals(
						aColorName.startsWith("$") ? aColorName
								: "$" + aColorName)) {
					return entry.getValue().toString();
				}
			}
			// Otherwise the named color table is searched by value with any leading $ removed, and
			// the key of the matching entry is returned. For example, "$white" is matched as
			// "white".
			for (Map.Entry<String, String> entry
					: BravelixColor.getRgbColorsToName().entrySet()) {
				if (entry.getValue().equals(
						aColorName.startsWith("$") ? aColorName.substring(1)
								: aColorName)) {
					return entry.getKey().toString();
				}
			}
			// null means no match; convertColor then keeps its input.
			return null;
		} else {
			return aColorName;
		}
	}

	public List<String> getCssFileNamesForAllMedia() {
		return BravelixString.split(getCssFilesForAllMedia());
	}

	/**
	 * Returns list of CSS files
	 */
	public String getCssFilesForAllMedia() {
		return get(CSS_EXTRAS_ALL_MEDIA);
	}

	/**
	 * Returns list of CSS files
	 */
	public String getCssFilesForPrintMedia() {
		return get(CSS_EXTRAS_PRINT_MEDIA);
	}

	public String getDarkColor() {
		return get(DARK_COLOR);
	}

	public String getDarkGrayColor() {
		return get(DARK_GRAY_COLOR);
	}

	/**
	 * Parse the settings in bravelixFontFamilies. Convert to a map.
	 */
	public Map<String, String> getFontFamilies()
			throws IOException, ExecutionException {

		// Parsed only once per instance. If the setting is empty, convertFontFamilies first
		// rewrites the theme file and returns the generated string, which is then parsed here.
		if (fontFamilies == null) {
			String familyString = get(FONT_FAMILIES);
			if (!BravelixString.isSet(familyString)) {
				familyString = convertFontFamilies();
			}
			fontFamilies = new HashMap<>();
			List<String> familySpecs = BravelixString.split(familyString, ";");
			for (String spec : familySpecs) {
				spec = BravelixString.trimToString(spec);
				// Specs without a colon are skipped, and only the first colon splits. For example,
				// "fontFamily1: 'Open Sans', Arial" maps fontFamily1 to "'Open Sans', Arial". A
				// later spec with the same name overwrites an earlier one.
				int split = spec.indexOf(":");
				if (split == -1) {
					continue;
				}
				String familyName = spec.substring(0, split).trim();
				String fontStack = spec.substring(split + 1).trim();
				fontFamilies.put(familyName, fontStack);
			}
		}
		return fontFamilies;
	}

	/**
	 * Return a list of the font families that can be assigned to various
	 * settings (assigned to font variables).
	 */
	public List<String> getFontFamilyNamesForPickList()
			throws IOException, ExecutionException {

		List<String> names = new ArrayList<>();
		// The leading empty entry lets the pick list offer no family; the $-prefixed names follow
		// in the order sortedKeys gives.
		names.add("");
		names.addAll(new BravelixMap(getNamedFontFamilyVariables()).sortedKeys());
		return names;
	}

	public String getFontsComId() {
		return BravelixString.trimToNull(get(FONTS_COM_ID));
	}

	public String getGoogleAnalyticsGID() {
		return get(GOOGLE_ANALYTICS_GID);
	}

	public String getGoogleAnalyticsID() {
		return get(GOOGLE_ANALYTICS_ID);
	}

	public String getGoogleTagManagerID() {
		return get(GOOGLE_TAG_MANAGER_ID);
	}

	public String getJavascriptFiles() {
		return get(JAVASCRIPT_EXTRAS);
	}

	public String getLightColor() {
		return get(LIGHT_COLOR);
	}

	public String getLightGrayColor() {
		return get(LIGHT_GRAY_COLOR);
	}

	public String getLinkTextColor() {
		return get(LINK_TEXT_COLOR);
	}

	public String getLogo() {
		return get(LOGO_KEY);
	}

	public String getLogoHeight() {
		return get(LOGO_HEIGHT_KEY);
	}

	public String getLogoWidth() {
		return get(LOGO_WIDTH_KEY);
	}

	public String getMediumColor() {
		return get(MEDIUM_COLOR);
	}

	public String getMediumGrayColor() {
		return get(MEDIUM_GRAY_COLOR);
	}

	public String getNavigatorWidth() {
		return get(NAVIGATOR_WIDTH);
	}

	public Map<String, String> getThemeColorsToRGB() {
		// Ten fixed $-prefixed names, read from the settings only once, so this instance does not
		// see later setting changes.
		if (themeColorsToRGB == null) {
			themeColorsToRGB = new HashMap<>();
			themeColorsToRGB.put("$primaryColor", getPrimaryColor());
			themeColorsToRGB.put("$secondaryColor", getSecondaryColor());
			themeColorsToRGB.put("$tertiaryColor", getTertiaryColor());
			themeColorsToRGB.put("$darkColor", getDarkColor());
			themeColorsToRGB.put("$mediumColor", getMediumColor());
			themeColorsToRGB.put("$lightColor", getLightColor());
			themeColorsToRGB.put("$darkGrayColor", getDarkGrayColor());
			themeColorsToRGB.put("$mediumGrayColor", getMediumGrayColor());
			themeColorsToRGB.put("$lightGrayColor", getLightGrayColor());
			themeColorsToRGB.put("$whiteColor", getWhiteColor());
		}
		return themeColorsToRGB;
	}

	public Map<String, String> getNamedFontFamilyVariables()
			throws IOException, ExecutionException {

		// For each family, keeps only the first font of its comma-separated stack, strips
		// surrounding quotes and whitespace with the regex, and keys the result by $name. For
		// example, "'Open Sans', Arial" under fontFamily1 gives $fontFamily1 mapped to Open Sans.
		// Empty stacks, and names the regex does not match, are skipped.
		Map<String, String> namedFamilies = new HashMap<>();
		for (String name : getFontFamilies().keySet()) {
			String stack = getFontFamilies().get(name);
			BravelixList fonts = new BravelixList(
					BravelixString.splitCommaSeparated(stack));
			if (fonts.isEmpty()) {
				continue;
			}
			String fontName = (String) fonts.first();
			Pattern pattern
					= Pattern.compile("^['\"\\s]*(.+?)['\"\\s]*$");
			Matcher matcher = pattern.matcher(fontName);
			if (!matcher.find()) {
				continue;
			}
			fontName = matcher.group(1);
			namedFamilies.put("$" + name, fontName);
		}
		return namedFamilies;
	}

	public String getPrimaryColor() {
		return get(PRIMARY_COLOR);
	}

	@Override
	protected String getPropertiesFile() {
		// Resolved from the theme name through ThemePlugin; every file read in this class uses it.
		return ThemePlugin.getPropertiesFileFullPath(getThemeName())
				.getAbsolutePath();
	}

	public Map<String, String> getRgbColorsToTheme() {
		if (rgbColorsToTheme == null) {
			// The inverse of the palette map, so a palette RGB value looks up its $name.
			rgbColorsToTheme = new BravelixMap(getThemeColorsToRGB()).invert();
		}
		return rgbColorsToTheme;
	}

	public String getSecondaryColor() {
		return get(SECONDARY_COLOR);
	}

	public String getStylesheetLinks() {
		return BravelixString.trimToNull(get(STYLESHEET_LINKS));
	}

	public String getTertiaryColor() {
		return get(TERTIARY_COLOR);
	}

	public String getThemeName() {
		return themeName;
	}

	public String getThemeNameInProperties() {
		return get(BRAVELIX_THEME_NAME);
	}

	public String getThemeVersion() {
		return BravelixString.trimToString(get(BRAVELIX_THEME_VERSION));
	}

	/**
	 * {@link ThemeProperties#TYPE_KIT_ID}
	 */
	public String getTypeKitId() {
		return BravelixString.trimToNull(get(TYPE_KIT_ID));
	}

	/**
	 * {@link ThemeProperties#TYPOGRAPHY_COM_CSS_KEY}
	 */
	public String getTypographyKey() {
		return BravelixString.trimToNull(get(TYPOGRAPHY_COM_CSS_KEY));
	}

	public String getWhiteColor() {
		return get(WHITE_COLOR);
	}

	/**
	 * This method supports using variables to help define values in the
	 * theme properties file. For example, a line like this:
	 * <p>
	 * bravelixLinkColor: $bravelixBodyColor
	 * <p>
	 * sets the link color to be the same as the body text color. The file
	 * contents are rendered as Velocity with the properties and font families
	 * as context, repeatedly, until the contents no longer change.
	 */
	protected Properties resolveSelfReferencingProperties(
			String fileContents)
			throws IOException, ExecutionException {

		// Font families are loaded first, which may convert the file. They are added to the
		// context of each pass so that $fontFamily1 references resolve.
		Map<String, String> fontFamilies = getFontFamilies();
		/*
		 * We need to keep processing until all font families and property keys
		 * are defined. This handles situations where a property value may refer
		 * to a font family key being defined in the same file.
		 */
		int count = 0;
		Properties props;
		// Each pass reparses the current text, so a value produced by one rendering can feed a
		// reference in the next. For example, with a: $b, b: $c and c: red, the second pass gives
		// a its value red, and a third pass confirms nothing changed.
		while (true) {
			props = new Properties();
			props.load(new StringReader(fileContents));
			props.putAll(fontFamilies);
			String prev = fileContents;
			fileContents = Confluence.getRenderedVelocityContent(fileContents,
					props);
			// Checked after each rendering. On the 22nd pass the loop stops regardless, logs, and
			// returns the props parsed before that last rendering.
			if (count++ > 20) {
				BravelixLog.logError(
						"Probably infinite loop detected in theme properties"
						+ " references. Twenty passes and still changing.");
				break;
			}
			// Stable text means the props parsed this pass already match the final contents.
			if (prev.equals(fileContents)) {
				break;
			}
		}
		// Defaults are applied only after resolution, so they are never part of the rendering
		// context.
		addBackwardCompatibilityDefaults(props);
		return props;
	}

	/**
	 * Get the settings with variable references resolved.
	 */
	public Map settingsAfterSubstitution() throws ExecutionException {
		// A read failure gives empty Properties; an ExecutionException from font family conversion
		// propagates to the caller.
		try {
			String fileContents = BravelixFile.readFile(getPropertiesFile());
			return resolveSelfReferencingProperties(fileContents);
		} catch (FileNotFoundException e) {
			BravelixLog.logError("Failed to read theme settings from file: "
					+ getPropertiesFile(), e);
			return new Properties();
		} catch (IOException e) {
			BravelixLog.logError("Failed to read theme settings from file: "
					+ getPropertiesFile(), e);
			return new Properties();
		}
	}

	/**
	 * Get the settings as written in the properties file, without
	 * substitution.
	 */
	public Properties settingsBeforeSubstitution() throws IOException {
		// Reads the file directly, with no defaults, no removal of empty values and no rendering.
		// Only a missing file is caught; other IOExceptions propagate, and try-with-resources
		// closes the stream.
		try (FileInputStream inputStream = new FileInputStream(new File(getPropertiesFile()))) {
			return PropertyUtils.getPropertiesFromStream(inputStream);
		} catch (FileNotFoundException e) {
			BravelixLog.logError("Failed to read theme settings from file: "
					+ getPropertiesFile(), e);
			return new Properties();
		}
	}

	public boolean shouldFlagAncestorLinks() {
		// True when unset.
		return getBoolean(FLAG_ANCESTOR_LINKS_KEY, true);
	}

	public boolean shouldHideCommentsForAnonymous() {
		return getBoolean(HIDE_COMMENTS_FOR_ANONYMOUS);
	}

	public boolean shouldHideLabelsForAnonymous() {
		return getBoolean(HIDE_LABELS_FOR_ANONYMOUS);
	}

	public boolean shouldOpenNewWindowForOutsideLinks() {
		// True when unset.
		return getBoolean(NEW_WINDOW_FOR_OUTSIDE_LINKS_KEY, true);
	}

	public boolean shouldRelocateToolbar() {
		return getBoolean(TOOLBAR_RELOCATE);
	}

	public String showHeaderByDefault() {
		String setting = get(SHOW_HEADER_BY_DEFAULT);
		// Falls back to "nobody" when unset.
		return BravelixString.isSet(setting) ? setting : NOBODY;
	}

	public boolean spacesCanOverrideLogo() {
		return getBoolean(SPACES_CAN_OVERRIDE_LOGO);
	}

	/**
	 * Property keys read through get; the ten color keys from primaryColor to whiteColor feed the
	 * palette map.
	 */
	public static final String BRAVELIX_THEME_NAME = "bravelixThemeName";
	public static final String BRAVELIX_THEME_VERSION = "bravelixThemeVersion";
	public static final String PRIMARY_COLOR = "primaryColor";
	public static final String SECONDARY_COLOR = "secondaryColor";
	public static final String TERTIARY_COLOR = "tertiaryColor";
	public static final String DARK_COLOR = "darkColor";
	public static final String MEDIUM_COLOR = "mediumColor";
	public static final String LIGHT_COLOR = "lightColor";
	public static final String DARK_GRAY_COLOR = "darkGrayColor";
	public static final String MEDIUM_GRAY_COLOR = "mediumGrayColor";
	public static final String LIGHT_GRAY_COLOR = "lightGrayColor";
	public static final String WHITE_COLOR = "whiteColor";
	public static final String BODY_TEXT_COLOR = "bravelixBodyColor";
	public static final String LINK_TEXT_COLOR = "bravelixLinkColor";
	public static final String CANVAS_BACKGROUND_COLOR
			= "bravelixBackgroundBackgroundColor";
	public static final String TYPE_KIT_ID = "bravelixTypekitId";
	public static final String TYPOGRAPHY_COM_CSS_KEY = "bravelixTypographyKey";
	public static final String FONT_FAMILIES = "bravelixFontFamilies";
	public static final String FONTS_COM_ID = "bravelixFontsComId";
	public static final String STYLESHEET_LINKS = "bravelixStylesheetLinks";
	public static final String HIDE_COMMENTS_FOR_ANONYMOUS
			= "bravelixHideCommentsForAnonymous";
	public static final String HIDE_LABELS_FOR_ANONYMOUS
			= "bravelixHideLabelsForAnonymous";
	public static final String LOGO_KEY = "bravelixLogo";
	public static final String LOGO_HEIGHT_KEY = "bravelixLogoHeight";
	public static final String LOGO_WIDTH_KEY = "bravelixLogoWidth";
	public static final String SPACES_CAN_OVERRIDE_LOGO
			= "bravelixLogoSpaceCanOverride";
	public static final String NEW_WINDOW_FOR_OUTSIDE_LINKS_KEY
			= "bravelixNewWindowForOutsideLinks";
	public static final String ALLOW_HEADER_FOR = "bravelixAllowHeader";
	public static final String SHOW_HEADER_BY_DEFAULT
			= "bravelixShowHeaderByDefault";
	public static final String TOOLBAR_RELOCATE = "bravelixToolbarRelocate";
	public static final String GOOGLE_ANALYTICS_ID = "googleAnalyticsID";
	public static final String GOOGLE_ANALYTICS_GID = "googleAnalyticsGID";
	public static final String GOOGLE_TAG_MANAGER_ID = "googleTagManagerID";
	public static final String FLAG_ANCESTOR_LINKS_KEY
			= "bravelixFlagAncestorLinks";
	public static final String CSS_EXTRAS_ALL_MEDIA = "bravelixCustomCSS";
	public static final String CSS_EXTRAS_PRINT_MEDIA
			= "bravelixCustomCSSPrintMedia";
	public static final String JAVASCRIPT_EXTRAS = "bravelixCustomJavaScript";
	public static final String STICKY_HEADER = "bravelixStickyHeader";
	public static final String QUICK_SEARCH_RELOCATE
			= "bravelixQuickSearchRelocate";
	public static final String NAVIGATOR_WIDTH = "bravelixLeftNavSidebarWidth";
	/**
	 * convertFontFamilies treats any raw setting whose key ends with this suffix as a font family.
	 */
	public static final String FONT_FAMILY_SUFFIX = "FontFamily";
	/**
	 * Prefix of the generated family names: fontFamily1, fontFamily2 and so on.
	 */
	public static final String FONT_FAMILY_NAME_PREFIX = "fontFamily";

	/**
	 * ANONYMOUS is compared with the allow-header setting; NOBODY is the show-header default.
	 */
	public static final String ANONYMOUS = "anonymous";
	public static final String NOBODY = "nobody";

}
