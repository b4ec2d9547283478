package com.bravelix.themepress.settings;

import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.core.util.PropertyUtils;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixColor;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixMap;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.util.ThemePress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides access to theme properties. Instances are cached per theme name.
 * 
 */
public class ThemeProperties extends AbstractThemeProperties {

	// Name properties

	public static final String BRAVELIX_THEME_NAME = "bravelixThemeName";
	public static final String BRAVELIX_THEME_VERSION = "bravelixThemeVersion";

	// Color properties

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

	// Legacy colors

	public static final String BODY_TEXT_COLOR = "bravelixBodyColor";
	public static final String LINK_TEXT_COLOR = "bravelixLinkColor";
	public static final String CANVAS_BACKGROUND_COLOR = "bravelixBackgroundBackgroundColor";

	// Typography properties

	public static final String TYPE_KIT_ID = "bravelixTypekitId";
	public static final String TYPOGRAPHY_COM_CSS_KEY = "bravelixTypographyKey";
	public static final String FONT_FAMILIES = "bravelixFontFamilies";
	public static final String FONTS_COM_ID = "bravelixFontsComId";

	// Other properties

	public static final String HIDE_COMMENTS_FOR_ANONYMOUS = "bravelixHideCommentsForAnonymous";
	public static final String HIDE_LABELS_FOR_ANONYMOUS = "bravelixHideLabelsForAnonymous";
	public static final String LOGO_KEY = "bravelixLogo";
	public static final String LOGO_HEIGHT_KEY = "bravelixLogoHeight";
	public static final String LOGO_WIDTH_KEY = "bravelixLogoWidth";
	public static final String SPACES_CAN_OVERRIDE_LOGO = "bravelixLogoSpaceCanOverride";
	public static final String NEW_WINDOW_FOR_OUTSIDE_LINKS_KEY = "bravelixNewWindowForOutsideLinks";
	public static final String ALLOW_HEADER_FOR = "bravelixAllowHeader";
	public static final String SHOW_HEADER_BY_DEFAULT = "bravelixShowHeaderByDefault";
	public static final String TOOLBAR_RELOCATE = "bravelixToolbarRelocate";
	public static final String GOOGLE_ANALYTICS_ID = "googleAnalyticsID";
	public static final String FLAG_ANCESTOR_LINKS_KEY = "bravelixFlagAncestorLinks";

	/**
	 * Lists of CSS and Javascript resources.
	 */
	public static final String CSS_EXTRAS_ALL_MEDIA = "bravelixCustomCSS";
	public static final String CSS_EXTRAS_PRINT_MEDIA = "bravelixCustomCSSPrintMedia";
	public static final String JAVASCRIPT_EXTRAS = "bravelixCustomJavaScript";

	public static final String FONT_FAMILY_SUFFIX = "FontFamily";
	public static final String FONT_FAMILY_NAME_PREFIX = "fontFamily";

	public static final String ANONYMOUS = "anonymous";

	// --------------------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------------------

	protected String themeName;
	protected Map<String, String> themeColorsToRGB;
	protected Map<String, String> rgbColorsToTheme;
	protected Map<String, String> fontFamilies;

	// --------------------------------------------------------------------------------
	// Init
	// --------------------------------------------------------------------------------

	protected ThemeProperties(String themeName) {
		// prevent direct instantiation since the code also manages caching
		this.themeName = themeName;
	}

	/**
	 * Never throws: any failure in the cache is logged and an instance with an empty theme name is
	 * returned instead, so callers always get a usable object, but it is not cached and reads from
	 * the empty name's properties path.
	 */
	public static ThemeProperties getThemeProperties(String themeName) {
		// locate and retrieve cached theme properties
		try {
			return ThemePropertiesCache.getThemeProperties(themeName);
		}
		catch (Exception ex) {
			BravelixLog.logError("Unable to read theme properties for " + themeName, ex);
			return new ThemeProperties("");
		}
	}

	/**
	 * Order matters: the properties cache entry is dropped before the "all" CSS cache entry and
	 * the browser cache tweaker, so that anything rebuilt afterwards reads the new property
	 * values.
	 */
	public static void reset(String themeName) {
		// reset all assets invalidated by changes to theme properties
		ThemePropertiesCache.reset(themeName);
		ThemeCssCache.reset(BravelixThemeSettings.getCssCacheKey(themeName, "all"));
		ThemePress.resetBrowserCacheTweaker();
	}

	// --------------------------------------------------------------------------------
	// Methods
	// --------------------------------------------------------------------------------

	public String headerAllowedFor() {
		return get(ALLOW_HEADER_FOR);
	}

	public boolean headerAllowedForAnonymous() {
		return ANONYMOUS.equals(headerAllowedFor());
	}

	/**
	 * Writes to the theme's stored properties, not just to this instance: each *FontFamily
	 * property is replaced by a variable reference. For example, "Helvetica, Arial" and
	 * "helvetica,arial" compare equal once whitespace is removed and case is lowered, so both
	 * become $fontFamily1. Numbering follows the key order of the properties map, so it is not
	 * stable across runs.
	 */
	public String convertFontFamilies() throws IOException {
		// this method renames font families in the theme properties to font name
		// variables like $fontFamily1, and fontFamily2 and then returns the font
		// families

		// load up the theme properties
		final ThemePlugin theme = ThemePlugin.readTheme(getThemeName());
		final Map<String, String> namesToFamilies = new HashMap<String, String>();
		final Map<String, String> comparableFamiliesToNames = new HashMap<String, String>();
		int familyNumber = 1;

		// look through all properties, watching out for any font families
		for (Object key : defaultSettings().keySet()) {
			if (!(key instanceof String))
				continue; // skip non-strings
			final String property = (String) key;
			if (!property.endsWith(FONT_FAMILY_SUFFIX))
				continue; // skip non font family properties

			// if we find a font family property, rename it to a system assigned family name
			final String family = get(property);
			if (!BravelixString.isSet(family))
				continue; // skip unset properties
			// Removing whitespace and lowering case lets cosmetic variants of the same stack share
			// one system name. The first spelling seen is the one kept in namesToFamilies.
			final String comparableFamily = family.replaceAll("\\s+", "").toLowerCase();
			String name = comparableFamiliesToNames.get(comparableFamily);

			if (!BravelixString.isSet(name)) {
				// name was unknown, so assign it a unique system name
				name = FONT_FAMILY_NAME_PREFIX + familyNumber;
				comparableFamiliesToNames.put(comparableFamily, name);
				namesToFamilies.put(name, family);
				familyNumber++;
			}
			// update the theme property
			theme.updateProperty(property, '$' + name);
		}

		// generate the font family definitions string for bravelixFontFamilies
		final StringBuilder familyBuilder = new StringBuilder();
		final List<String> familyNames = new ArrayList<String>(namesToFamilies.keySet());
		// Names are sorted as strings, so fontFamily10 sorts before fontFamily2. The output is
		// "fontFamily1: stack;fontFamily2: stack;".
		Collections.sort(familyNames);
		for (String name : familyNames)
			familyBuilder.append(name).append(": ").append(namesToFamilies.get(name)).append(";");

		final String fontFamiliesString = familyBuilder.toString();

		// update bravelixFontFamilies
		theme.updateProperty(FONT_FAMILIES, fontFamiliesString);

		// The cache is invalidated, but this instance still holds its old state. Callers that want
		// the converted values should fetch a new instance.
		reset(getThemeName());

		// return font families
		return fontFamiliesString;
	}

	@Override
	protected Map defaultSettings() {
		try {
			// read properties
			String fileContents = BravelixFile.readFile(getPropertiesFile());
			Properties props = new Properties();
			addBackwardCompatibilityDefaults(props);
			props.load(new StringReader(fileContents));
			return props;
		}
		catch (FileNotFoundException e) {
			BravelixLog.logError("Failed to read theme settings from file: " + getPropertiesFile(), e);
			return new Properties();
		}
		catch (IOException e) {
			BravelixLog.logError("Failed to read theme settings from file: " + getPropertiesFile(), e);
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

	/**
	 * Lookup order: theme colors, then the same value with the leading '#' toggled, then the
	 * BravelixColor names, then those names with '#' toggled. If nothing matches, the input comes
	 * back unchanged. Empty input and a bare "#" are returned as they are.
	 */
	public String getColorName(String anRGB) {
		if (!BravelixString.isSet(anRGB) || anRGB.equals("#"))
			return anRGB;
		String name = getRgbColorsToTheme().get(anRGB);
		if (name == null)
			name = getRgbColorsToTheme().get(anRGB.startsWith("#") ? anRGB.substring(1) : '#' + anRGB);
		if (name == null)
			name = BravelixColor.getRgbColorsToName().get(anRGB);
		if (name == null)
			name = BravelixColor.getRgbColorsToName().get(anRGB.startsWith("#") ? anRGB.substring(1) : '#' + anRGB);
		return name == null ? anRGB : name;
	}

	/**
	 * Theme color names are matched with a '$' prefix, and the BravelixColor names are matched
	 * without one. Unlike getColorName, this returns null when there is no match.
	 */
	public String getColorValue(String aColorName) {
		if (!BravelixString.isSet(aColorName) || aColorName.equals("$"))
			return aColorName;
		for (Map.Entry<String, String> entry : getRgbColorsToTheme().entrySet())
			if (entry.getValue().equals(aColorName.startsWith("$") ? aColorName : ('$' + aColorName)))
				return entry.getKey().toString();
		for (Map.Entry<String, String> entry : BravelixColor.getRgbColorsToName().entrySet())
			if (entry.getValue().equals(aColorName.startsWith("$") ? aColorName.substring(1) : aColorName))
				return entry.getKey().toString();
		return null;
	}

	public List<String> getCssFileNamesForAllMedia() {
		return BravelixString.split(getCssFilesForAllMedia());
	}

	public String getCssFilesForAllMedia() {
		return get(CSS_EXTRAS_ALL_MEDIA);
	}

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
	 * Computed once per instance. If bravelixFontFamilies is unset, the first call runs
	 * convertFontFamilies, which rewrites the theme file. Specs without a colon are skipped, and a
	 * repeated family name keeps the last stack.
	 */
	public Map<String, String> getFontFamilies() throws IOException {
		if (fontFamilies == null) {
			// read font families string
			String familyString = get(FONT_FAMILIES);

			if (!BravelixString.isSet(familyString)) {
				// if none are found, convert to mappings for font families
				familyString = convertFontFamilies();
			}

			// convert the property to a map
			fontFamilies = new HashMap<String, String>();
			List<String> familySpecs = BravelixString.split(familyString, ";");

			// loop through font families
			for (String spec : familySpecs) {
				spec = BravelixString.trimToString(spec);
				int split = spec.indexOf(":");
				if (split == -1)
					continue; // did not find colon

				// convert to a map entry
				String familyName = spec.substring(0, split).trim();
				String fontStack = spec.substring(split + 1).trim();
				fontFamilies.put(familyName, fontStack);
			}
		}
		return fontFamilies;
	}

	/**
	 * The leading "" gives the pick list an empty choice ahead of the sorted variable names.
	 */
	public List<String> getFontFamilyNamesForPickList() throws IOException {
		List<String> names = new ArrayList<String>();
		names.add("");
		names.addAll(new BravelixMap<String, String>(getNamedFontFamilyVariables()).sortedKeys());
		return names;
	}

	public String getFontsComId() {
		return BravelixString.trimToNull(get(FONTS_COM_ID));
	}

	public String getGoogleAnalyticsID() {
		return get(GOOGLE_ANALYTICS_ID);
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

	/**
	 * Lazily built once per instance, mapping "$primaryColor" and the other theme color names to
	 * their current values. Later property changes are not reflected until a new instance is
	 * created through reset.
	 */
	public Map<String, String> getThemeColorsToRGB() {
		if (themeColorsToRGB == null) {
			themeColorsToRGB = new HashMap<String, String>();
			themeColorsToRGB.put('$' + PRIMARY_COLOR, getPrimaryColor());
			themeColorsToRGB.put('$' + SECONDARY_COLOR, getSecondaryColor());
			themeColorsToRGB.put('$' + TERTIARY_COLOR, getTertiaryColor());
			themeColorsToRGB.put('$' + DARK_COLOR, getDarkColor());
			themeColorsToRGB.put('$' + MEDIUM_COLOR, getMediumColor());
			themeColorsToRGB.put('$' + LIGHT_COLOR, getLightColor());
			themeColorsToRGB.put('$' + DARK_GRAY_COLOR, getDarkGrayColor());
			themeColorsToRGB.put('$' + MEDIUM_GRAY_COLOR, getMediumGrayColor());
			themeColorsToRGB.put('$' + LIGHT_GRAY_COLOR, getLightGrayColor());
			themeColorsToRGB.put('$' + WHITE_COLOR, getWhiteColor());
		}
		return themeColorsToRGB;
	}

	public Map<String, String> getNamedFontFamilyVariables() throws IOException {
		// init
		Map<String, String> namedFamilies = new HashMap<String, String>();

		// read all font family definitions
		for (String name : getFontFamilies().keySet()) {
			String stack = getFontFamilies().get(name);
			// selecting first name in font stack
			BravelixList fonts = new BravelixList(BravelixString.splitCommaSeparated(stack));
			if (fonts.isEmpty())
				continue;
			String fontName = (String) fonts.first();

			// trimming quotes and whitespace from the beginning and end
			Pattern pattern = Pattern.compile("^['\"\\s]*(.+?)['\"\\s]*$");
			Matcher matcher = pattern.matcher(fontName);
			if (!matcher.find())
				continue;
			fontName = matcher.group(1);

			// preserving font name
			namedFamilies.put('$' + name, fontName);
		}

		return namedFamilies;
	}

	public String getPrimaryColor() {
		return get(PRIMARY_COLOR);
	}

	@Override
	protected String getPropertiesFile() {
		return ThemePlugin.getPropertiesFileFullPath(getThemeName()).getAbsolutePath();
	}

	/**
	 * Inverted from themeColorsToRGB. When two theme colors share a value, only one name survives
	 * for it.
	 */
	public Map<String, String> getRgbColorsToTheme() {
		if (rgbColorsToTheme == null)
			rgbColorsToTheme = new BravelixMap<String, String>(getThemeColorsToRGB()).invert();
		return rgbColorsToTheme;
	}

	public String getSecondaryColor() {
		return get(SECONDARY_COLOR);
	}

	// --------------------------------------------------------------------------------
	// Getters and setters
	// --------------------------------------------------------------------------------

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

	public String getTypeKitId() {
		return BravelixString.trimToNull(get(TYPE_KIT_ID));
	}

	public String getTypographyKey() {
		return BravelixString.trimToNull(get(TYPOGRAPHY_COM_CSS_KEY));
	}

	public String getWhiteColor() {
		return get(WHITE_COLOR);
	}

	/**
	 * Velocity rendering is repeated until the text stops changing, so chained references resolve;
	 * for example, a references b, which references c, takes up to three passes. Font family
	 * variables are added to each pass's context. The loop stops after about 22 passes and uses
	 * the last result even if it is still changing.
	 */
	protected Properties resolveSelfReferencingProperties(String fileContents) throws IOException {
		// resolve properties that refer to other properties, rendering repeatedly
		// until the content stops changing

		Properties props;
		final Map<String, String> fontFamilies = getFontFamilies();
		int count = 0;

		String prev;
		do {
			props = new Properties();
			props.load(new StringReader(fileContents));
			props.putAll(fontFamilies); // copy font family variables into the rendering
			prev = fileContents;
			fileContents = VelocityUtils.getRenderedContent(fileContents, props);
			if (count++ > 20) {
				BravelixLog.logError("Probably infinite loop detected in theme properties references. Twenty passes and still changing.");
				break;
			}
		}
		while (!prev.equals(fileContents));

		// Defaults are added after the file keys, so here they overwrite any file keys with the
		// same names. That is the opposite precedence from defaultSettings.
		addBackwardCompatibilityDefaults(props);
		return props;
	}

	public Map settingsAfterSubstitution() {
		try {
			// read properties
			String fileContents = BravelixFile.readFile(getPropertiesFile());

			Properties props = resolveSelfReferencingProperties(fileContents);
			return props;
		}
		catch (FileNotFoundException e) {
			BravelixLog.logError("Failed to read theme settings from file: " + getPropertiesFile(), e);
			return new Properties();
		}
		catch (IOException e) {
			BravelixLog.logError("Failed to read theme settings from file: " + getPropertiesFile(), e);
			return new Properties();
		}
	}

	/**
	 * Only a missing file is absorbed and yields empty Properties. Other IO errors propagate to
	 * the caller.
	 */
	public Properties settingsBeforeSubstitution() throws IOException {
		try {
			File location = new File(getPropertiesFile());
			return PropertyUtils.getPropertiesFromStream(new FileInputStream(location));
		}
		catch (FileNotFoundException e) {
			BravelixLog.logError("Failed to read theme settings from file: " + getPropertiesFile(), e);
			return new Properties();
		}
	}

	/**
	 * This setting and the new-window setting default to true when unset. The other boolean
	 * settings use getBoolean's default.
	 */
	public boolean shouldFlagAncestorLinks() {
		return getBoolean(FLAG_ANCESTOR_LINKS_KEY, true);
	}

	public boolean shouldHideCommentsForAnonymous() {
		return getBoolean(HIDE_COMMENTS_FOR_ANONYMOUS);
	}

	public boolean shouldHideLabelsForAnonymous() {
		return getBoolean(HIDE_LABELS_FOR_ANONYMOUS);
	}

	public boolean shouldOpenNewWindowForOutsideLinks() {
		return getBoolean(NEW_WINDOW_FOR_OUTSIDE_LINKS_KEY, true);
	}

	public boolean shouldRelocateToolbar() {
		return getBoolean(TOOLBAR_RELOCATE);
	}

	public String showHeaderByDefault() {
		return get(SHOW_HEADER_BY_DEFAULT);
	}

	public boolean spacesCanOverrideLogo() {
		return getBoolean(SPACES_CAN_OVERRIDE_LOGO);
	}

}
