package com.bravelix.themepress.migrator;

import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.migrator.util.Logger;
import com.bravelix.themepress.settings.ThemePlugin;
import com.opensymphony.util.TextUtils;
import com.zenfoundation.theme.settings.BrandPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a Zen brand into a theme. It copies the brand's files into a working directory, maps brand
 * properties to theme properties using brand-migrator.properties, rewrites CSS references, then
 * copies the result into the theme directory.
 */
public class BrandMigrator {

	/* ************************ Static Finals: ***************************** */

	// brand-migrator.properties: key=Brand Property Key, value=Theme property
	// value.

	protected static final String BRAND_MIGRATOR_PROPERTIES_FILENAME = "/brand-migrator.properties";
	protected static final String DEFAULT_THEME_PROPERTIES_FILENAME = "/default-theme-values.properties";

	/* Builtin brand names that should not be migrated */
	public static final String GINSENG = "ginseng";
	public static final String BREEZE = "breeze";
	public static final String JUICE = "juice";
	public static final String CHAMELEON = "chameleon";
	public static final String INTERNET = "internet";

	/**
	 * Brands in this list are skipped by migrateZenBrand.
	 */
	public static final List<String> NO_MIGRATE_BRANDS = Arrays.asList(
			GINSENG, BREEZE, JUICE, CHAMELEON, INTERNET);
	/* Directory names in theme dir */
	public static final String IMAGES_DIR_NAME = "images";
	public static final String CSS_DIR_NAME = "css";
	public static final String SCRIPTS_DIR_NAME = "scripts";

	protected static final String VAR_PRE = "$";

	protected static final String THEME_WORKING_DIR = "zen-migrator";

	protected static final String PROPERTIES_COMMENT = "# ==== Migrated from Zen Theme ===";

	/* Flags in brand-migrator.properties */
	private static final String BACKGROUND_IMAGE_POSITION = "BACKGROUND_IMAGE_POSITION";
	private static final String BORDER_STYLE = "BORDER_STYLE";
	private static final String IGNORE = "IGNORE";
	private static final String ON_IF_SET = "ON_IF_SET";
	private static final String OVERRIDDEN_BY = "OVERRIDDEN_BY";
	private static final String SUBSTITUTION = "SUBSTITUTION";
	private static final String WARNING = "WARNING";
	private static final String DEFAULT = "DEFAULT";

	private static final String THEME_ON = "on";

	/**
	 * The token in a SUBSTITUTION template that is replaced by the brand's value.
	 */
	private static final String PROPERTY_PLACEHOLDER = "$1";

	/* ************************ Static Methods: **************************** */

	public static boolean isBuiltInBrand(String brandName) {
		return NO_MIGRATE_BRANDS.contains(brandName);
	}

	/* ******************************************************************* */

	/* Current brand name/theme name being migrated */
	protected String migratingFromBrand;
	protected String migratingToTheme;

	protected File migratingThemeDir;

	protected Properties brandMigratorProperties;

	/* *********************  Instance Methods **************************** */

	/** Write the property value to the theme from the named Zen Brand. **/
	private void applyProperty(String themeName, String property, String value)
			throws IOException {
		applyProperty(themeName, property, value, true);
	}

	/**
	 * Sets or replaces one key=value line in the working theme.properties and creates the file
	 * with a header comment if it is missing. A blank or unset property name does nothing. A blank
	 * value is skipped unless skipIfBlank is false, so a default can still write an empty value.
	 */
	private void applyProperty(String themeName, String property,
			String value, boolean skipIfBlank) throws IOException {
		if (!TextUtils.stringSet(property))
			return;
		if (skipIfBlank && !TextUtils.stringSet(value))
			return;

		property = property.trim();
		value = value.trim();

		/* Open, read from theme.properties: */
		File propertiesFile = new File(getMigratingThemeDir(),
				"theme.properties");
		if (!propertiesFile.exists()) {
			BravelixFile.write(PROPERTIES_COMMENT + BravelixString.lineSeparator(),
					propertiesFile);
		}

		String properties = BravelixFile.readFile(propertiesFile);

		// The property name goes into the regex as written. MULTILINE anchors the match to the
		// start of any line, and [^\n]* stops at the end of that line. For example, "fontSize=12"
		// replaces an existing "fontSize = 10" line in place.
		String regex = "^" + property + "\\s*=[^\\n]*";
		Matcher propertyMatcher = Pattern.compile(regex,
				Pattern.MULTILINE).matcher(properties);

		String keyValue = property + "=" + value;
		if (propertyMatcher.find()) {
			// quoteReplacement keeps a '$' or '\' in the value literal instead of reading it as a
			// group reference.
			properties = propertyMatcher.replaceFirst(Matcher
					.quoteReplacement(keyValue));
		} else {
			// A key that is not found is appended on a new line at the end of the file.
			properties = properties + BravelixString.lineSeparator() + keyValue;
		}
		BravelixFile.write(properties, propertiesFile);
	}

	/**
	 * Collect resource files under the given directory, recursing into
	 * subdirectories.
	 **/
	protected List<File> collectThemeResourceFiles(File resourceDir)
			throws IOException {
		if (resourceDir == null) {
			Logger.error("Expected theme resource dir was null!");
			return new ArrayList<File>();
		}
		List<File> resourceFiles = new ArrayList<File>();
		List<File> dirContents = Arrays.asList(resourceDir.listFiles());
		for (File file : dirContents) {
			if (file.isDirectory()) {
				resourceFiles.addAll(collectThemeResourceFiles(file));
			} else {
				resourceFiles.add(file);
			}
		}
		return resourceFiles;
	}

	/**
	 * Zen Brand properties can, and often are, referenced in the brand's CSS
	 * files. The BrandMigratorProperties file maps Zen Brand properties to
	 * ThemePress equivalents. If no migration match is found for a brand
	 * property the Audit report will contain a line for said property in the
	 * migratingBrand.
	 * 
	 * @throws IOException
	 */
	protected void convertCSSVelocityReferences(String brandName)
			throws IOException {
		/* Collect resource files under brand's resource files */
		List<File> resourceFiles = new ArrayList<File>();
		// getThemeCSSDir returns null when the css directory is missing, and that gives an empty
		// list here, so no CSS is converted.
		resourceFiles.addAll(collectThemeResourceFiles(getThemeCSSDir()));

		/* Map brand references to theme references in the resource files. */
		for (File resourceFile : resourceFiles) {
			Logger.info("... Converting velocity references in resource file: "
					+ resourceFile.getPath());
			// Every mapping key is checked against every CSS file. Each successful replacement
			// rewrites the file on disk straight away.
			Properties brandProperties;
			brandProperties = getBrandMigratorProperties();
			Iterator migratablePropertyKeys = brandProperties.keySet()
					.iterator();

			String resourceFileContents = BravelixFile.readFileUTF8(resourceFile);
			// The brand's base-URL expression is rewritten to the theme's before any property
			// renames. Both arguments are regexes, so '$', '(' and ')' are escaped.
			resourceFileContents = convertReferencesInResource(
					resourceFileContents, getThemeCSSDir(), resourceFile,
					"\\$zenDirectURL/designs/brands/\\$zenBrandName/",
					"\\$bravelixCore.directURL/designs/themes/\\$bravelixCore.urlEncode\\(\\$bravelixThemeName\\)/");
			while (migratablePropertyKeys.hasNext()) {
				String migratableProperty = (String) migratablePropertyKeys
						.next();
				String themeEquivalent = getPropertyValue(migratableProperty,
						brandProperties);

				/*
				 * Special-cased brand properties should be well documented in
				 * the brand-migrator.properties file. The (typical) logic is
				 * that any value associated with a Zen Brand property that has
				 * been flagged with "OVERRIDDEN_BY" - the property will be
				 * replaced with the overriding Zen Brand Property.
				 */
				if (themeEquivalent.contains(OVERRIDDEN_BY)) {
					// Only the part before OVERRIDDEN_BY is the theme property name used for CSS
					// renames.
					themeEquivalent = themeEquivalent.substring(0,
							themeEquivalent.indexOf(OVERRIDDEN_BY)).trim();
				}

				// Flagged mappings have no one-to-one CSS rename. They are only audited, and only
				// when the file mentions the property.
				if (themeEquivalent.contains(IGNORE)
						|| themeEquivalent.contains(SUBSTITUTION)
						|| themeEquivalent.contains(BACKGROUND_IMAGE_POSITION)
						|| themeEquivalent.contains(BORDER_STYLE)
						|| themeEquivalent.contains(ON_IF_SET)
						|| themeEquivalent.contains(DEFAULT)) {
					if (resourceFileContents
							.indexOf(migratableProperty) >= 0) {
						Logger.audit("Non-migratable brand property reference in " + brandName + " file " + resourceFile.getName(), VAR_PRE + migratableProperty, Logger.getAuditFile());
						Logger.warn("A Zen brand reference (" + migratableProperty + ") cannot be directly translated during CSS migration. Please review CSS resources for their dependence on this value.");
					}
					continue;
				}

				if (themeEquivalent.contains(WARNING)) {
					Logger.audit("Review brand property reference in " + brandName + " file " + resourceFile.getName(), VAR_PRE + migratableProperty, Logger.getAuditFile());
					Logger.warn("A Zen brand property reference (" + VAR_PRE
							+ migratableProperty + ") in " + brandName
							+ " file " + resourceFile.getName()
							+ " needs review.");
					// WARNING still renames the property, using the text before the marker, after
					// the reference is flagged for review.
					themeEquivalent = themeEquivalent.substring(0,
							themeEquivalent.indexOf(WARNING)).trim();
				}

				/* Replace all instances in the given resource with the theme equivalent. */
				if (TextUtils.stringSet(themeEquivalent)) {
					// The leading backslash escapes '$' so the regex matches a literal Velocity
					// reference. For example, "\$headerColor" is replaced with "$<themeProperty>".
					// The lookahead stops a shorter name from matching the start of a longer one.
					// Renamed references carry a temporary marker instead of '$' until all keys
					// are processed, so a new name is never renamed again by a later key.
					String convertFrom = "\\" + VAR_PRE + migratableProperty + "(?![\\w-])";
					String convertTo = "\u0000" + themeEquivalent;
					resourceFileContents = convertReferencesInResource(
							resourceFileContents, getThemeCSSDir(),
							resourceFile, convertFrom, convertTo);
				} else {
					Logger.audit("No migration found for brand property reference in " + brandName + " file " + resourceFile.getName(), VAR_PRE + migratableProperty, Logger.getAuditFile());
					Logger.warn(this.getClass().getSimpleName()
							+ " : No migrator mapping found for property "
							+ migratableProperty);
				}

			}
			resourceFileContents = convertReferencesInResource(
					resourceFileContents, getThemeCSSDir(), resourceFile,
					"\u0000", "\\" + VAR_PRE);
		}
	}

	/**
	 * Replaces by regex, writes the result back as UTF-8, and returns it so that later
	 * replacements build on it.
	 */
	protected String convertReferencesInResource(String resourceFileContents,
			File parentDir, File resourceFile, String convertFrom,
			String convertTo) throws IOException {
		resourceFileContents = resourceFileContents.replaceAll(convertFrom,
				convertTo);
		BravelixFile.writeFileUTF8(resourceFileContents, resourceFile);
		return resourceFileContents;
	}

	/**
	 * Images and gradient images go into one flat images directory, so a file with the same name
	 * overwrites an earlier one. Scripts and CSS copy only their top level, with no recursion.
	 */
	protected void copyBrandResourcesToTheme() throws Exception {
		String brandName = getMigratingFromBrand();
		File brandDir = BrandPlugin.getBrandDirectory(brandName);
		File themeDir = getMigratingThemeDir();

		File brandImagesDir = BrandPlugin.getImageDirectory(brandName);
		File themeImagesDir = new File(getMigratingThemeDir(), IMAGES_DIR_NAME);

		BravelixFile.ensurePathExists(themeImagesDir);

		copyImageFileDirectory(brandName, brandImagesDir, themeImagesDir);
		File brandGradientsDir = BrandPlugin.getGradientsDirectory(brandName);
		copyImageFileDirectory(brandName, brandGradientsDir, themeImagesDir);

		File brandScriptsDir = new File(brandDir, SCRIPTS_DIR_NAME);
		File themeScriptsDir = new File(themeDir, SCRIPTS_DIR_NAME);

		BravelixFile.ensurePathExists(themeScriptsDir);
		copyResourceFileDirectory(brandName, brandScriptsDir, themeScriptsDir);

		File brandCSSDir = new File(brandDir, CSS_DIR_NAME);
		File themeCSSDir = new File(themeDir, CSS_DIR_NAME);

		BravelixFile.ensurePathExists(themeCSSDir);
		copyResourceFileDirectory(brandName, brandCSSDir, themeCSSDir);

	}

	/**
	 * A missing brand directory is skipped silently. Subdirectories and files that
	 * BravelixFile.isImage rejects are not copied.
	 */
	private void copyImageFileDirectory(String brandName, File brandImagesDir,
			File themeImagesDir) throws Exception {
		if (!brandImagesDir.exists() || !brandImagesDir.isDirectory()) {
			return;
		}
		Logger.info("Coping brand images to " + themeImagesDir.getAbsolutePath());
		for (File imageFile : brandImagesDir.listFiles()) {
			if (!imageFile.isFile() || !BravelixFile.isImage(imageFile)) {
				continue;
			}
			BravelixFile.copy(imageFile, new File(themeImagesDir, imageFile.getName()));
		}
	}

	private void copyResourceFileDirectory(String brandName,
			File brandResourcesDir, File themeResourcesDir) throws Exception {
		if (!brandResourcesDir.exists() || !brandResourcesDir.isDirectory()) {
			return;
		}

		Logger.info("Coping brand resources to " + themeResourcesDir.getAbsolutePath());
		for (File brandResourceFile : brandResourcesDir.listFiles()) {
			if (!brandResourceFile.isFile()) {
				continue;
			}
			BravelixFile.copy(brandResourceFile, new File(themeResourcesDir, brandResourceFile.getName()));
		}
	}

	protected void deployNewTheme() throws IOException {
		File destination = ThemePlugin.getThemeDirectory();
		// Copies the parent of the working directory, which is the whole migrator work area, into
		// the theme directory.
		BravelixFile.copy(getMigratingThemeDir().getParentFile(), destination);
	}

	/**
	 * An existing theme with the same name gets a "-migrated" suffix. For example, "acme" becomes
	 * "acme-migrated". Only one suffix is ever tried.
	 */
	protected String generateThemeName(String brandName) {
		/* if theme name is in use, use name-migrated. */
		boolean nameTaken = ThemePlugin.getAvailableThemes().contains(brandName);
		return nameTaken ? brandName + "-migrated" : brandName;
	}

	/**
	 * Maps each brand key to "$" + its theme property, so a mapping value that names a brand
	 * variable renders as a reference to the theme property. Keys whose text contains a marker are
	 * left out.
	 */
	protected Map<String, String> getBrandMigrationPropertiesAsVelocityMap(
			Properties brandProperties) {
		Map<String, String> velocityContext = new HashMap<String, String>();
		Iterator brandPropertiesIter = brandProperties.keySet().iterator();
		while (brandPropertiesIter.hasNext()) {
			String key = (String) brandPropertiesIter.next();
			if (key.contains(BACKGROUND_IMAGE_POSITION)
					|| key.contains(BORDER_STYLE) || key.contains(IGNORE)
					|| key.contains(ON_IF_SET) || key.contains(OVERRIDDEN_BY)
					|| key.contains(SUBSTITUTION) || key.contains(WARNING)
					|| key.contains(DEFAULT)) {
				continue;
			}
			velocityContext.put(key, "$" + brandProperties.getProperty(key));
		}

		return velocityContext;
	}

	/**
	 * Loaded once from the classpath and kept for the life of this instance.
	 */
	protected Properties getBrandMigratorProperties() throws IOException {
		if (brandMigratorProperties == null) {
			brandMigratorProperties = new Properties();
			brandMigratorProperties.load(getClass().getResourceAsStream(BRAND_MIGRATOR_PROPERTIES_FILENAME));
		}
		return brandMigratorProperties;
	}

	/**
	 * Read fresh from the classpath on every call.
	 */
	public Properties getDefaultThemeProperties() throws IOException {
		Properties properties = new Properties();
		properties.load(getClass().getResourceAsStream(DEFAULT_THEME_PROPERTIES_FILENAME));
		return properties;
	}

	protected String getMigratingFromBrand() {
		return migratingFromBrand;
	}

	protected void setMigratingFromBrand(String migratingBrand) {
		this.migratingFromBrand = migratingBrand;
	}

	/**
	 * When no directory was set, this falls back to the theme directory named after the brand and
	 * makes sure it exists.
	 */
	protected File getMigratingThemeDir() throws IOException {
		if (migratingThemeDir == null) {
			migratingThemeDir = ThemePlugin.getThemeDirectory(getMigratingFromBrand());
			BravelixFile.ensurePathExists(migratingThemeDir.getAbsolutePath());
		}
		return migratingThemeDir;
	}

	protected void setMigratingThemeDir(File migratingThemeDir)
			throws IOException {
		BravelixFile.ensurePathExists(migratingThemeDir);
		Logger.info("Migrating-to theme working dir: " + migratingThemeDir);
		this.migratingThemeDir = migratingThemeDir;
	}

	protected String getMigratingToTheme() {
		return migratingToTheme;
	}

	protected void setMigratingToTheme(String migratingTheme) {
		this.migratingToTheme = migratingTheme;
	}

	/**
	 * An unset or blank mapping is logged, audited, and returned as "", never null, so callers can
	 * call contains() and trim() on it.
	 */
	public String getPropertyValue(String brandProperty,
			Properties brandProperties) throws IOException {
		String mappedValue = brandProperties.getProperty(brandProperty);
		if (!BravelixString.isSet(mappedValue)) {
			Logger.warn("Brand Migrator properties has no mapping for Brand Property: "
					+ brandProperty
					+ ". "
					+ brandProperty
					+ " will not be migrated to theme.");
			Logger.audit("Non-migratable brand property set in " + getMigratingFromBrand(), "$" + brandProperty, Logger.getAuditFile());
			return "";
		}
		return mappedValue;
	}

	/**
	 * Returns null when the css directory does not exist or cannot be resolved.
	 */
	protected File getThemeCSSDir() throws IOException {
		try {
			File cssDir = new File(getMigratingThemeDir(), CSS_DIR_NAME);
			return cssDir.exists() ? cssDir : null;
		} catch (IOException e) {
			Logger.error("IO Error on fetching theme CSS subdirectory. Check logs for stack trace.");
			e.printStackTrace();
			return null;
		}
	}

	protected String getZenBrandProperty(String propertyKey) {
		BrandPlugin zenBrandProperties = BrandPlugin.getPlugin(getMigratingFromBrand());
		return zenBrandProperties.get(propertyKey);
	}

	private void logEndMigratingBrand(String brandName) throws IOException {
		Logger.info("........................................................");
		Logger.info("End migration for Brand: " + brandName);
		Logger.info("........................................................");
		Logger.newline();
		Logger.newline();
	}

	private void logMigratingBrand(String brandName, String themeName)
			throws IOException {
		Logger.newline();
		Logger.newline();
		Logger.info("........................................................");
		Logger.info("Migrating Brand: " + brandName + " to theme: " + themeName);
		Logger.info("........................................................");
	}

	/**
	 * Defaults are applied after the brand values and written even when blank, so a default key
	 * replaces any value the brand mapping wrote for that same key.
	 */
	protected void migrateBrandProperties() throws Exception {
		Properties brandMigratorProperties = getBrandMigratorProperties();
		Iterator brandMigrationKeys = brandMigratorProperties.keySet()
				.iterator();
		Map<String, String> velocityProperties = getBrandMigrationPropertiesAsVelocityMap(brandMigratorProperties);
		while (brandMigrationKeys.hasNext()) {
			String brandMigrationKey = (String) brandMigrationKeys.next();
			String brandMigrationValue = getPropertyValue(brandMigrationKey,
					brandMigratorProperties);
			migrateBrandProperty(brandMigrationKey, brandMigrationValue,
					velocityProperties);
		}

		/* Now, migrate the default theme properties (which may conflict with values set above): */
		Properties defaultThemeProperties = getDefaultThemeProperties();
		Iterator defaultProperties = defaultThemeProperties.keySet().iterator();
		while (defaultProperties.hasNext()) {
			String defaultPropertyKey = (String) defaultProperties.next();
			String value = defaultThemeProperties.getProperty(defaultPropertyKey);
			applyProperty(getMigratingToTheme(), defaultPropertyKey, value, false);
		}
	}

	/**
	 * Handles one mapping entry. Markers are processed in this order: IGNORE, WARNING, Velocity
	 * rendering, OVERRIDDEN_BY, DEFAULT, then one of ON_IF_SET, BACKGROUND_IMAGE_POSITION,
	 * BORDER_STYLE, SUBSTITUTION, or a plain copy.
	 */
	protected void migrateBrandProperty(String brandMigrationKey,
			String brandMigrationGoal, Map<String, String> velocityContext)
			throws IOException {
		String targetTheme = getMigratingToTheme();

		brandMigrationKey = brandMigrationKey.trim();
		brandMigrationGoal = brandMigrationGoal.trim();

		if (brandMigrationGoal.contains(IGNORE))
			return;

		if (brandMigrationGoal.contains(WARNING)) {
			brandMigrationGoal = brandMigrationGoal.replace(WARNING, "").trim();
			warnIfSet(brandMigrationKey);
		}

		/* The migration target may contain velocity vars, such as $BACKGROUND_COLOR. */
		brandMigrationGoal = VelocityUtils.getRenderedContent(brandMigrationGoal, velocityContext);

		/**
		 * An example of override logic in a Zen Brand:
		 * bottomMenuBackground-gradient=linear-gradient(...) css as background
		 * is a superset of
		 * bottomMenuBackground-background-color=#CCC; and since the former
		 * property always overrides the latter, disregard any brandMigrationKey
		 * values that will be overridden by their respective supersets.
		 * 
		 * If the superset value is not set, then migrated from the original
		 * brandMigrationKey.
		 */
		if (brandMigrationGoal.contains(OVERRIDDEN_BY)) {
			// The expected shape is "themeKey OVERRIDDEN_BY otherBrandKey". If the other brand key
			// has a value, that brand key's value is migrated in its place.
			String[] parts = brandMigrationGoal.split(OVERRIDDEN_BY);
			brandMigrationGoal = parts[0].trim();
			String overridingBrandKey = parts[1].trim();
			String overridingBrandValue = getZenBrandProperty(overridingBrandKey);
			if (TextUtils.stringSet(overridingBrandValue)) {
				brandMigrationKey = overridingBrandKey;
			}
		}

		String brandSetting = null; /* the brand setting */
		
		/* Check that a Default value was specified for the setting, and that the brand setting exists or assign the default: */
		if (brandMigrationGoal.contains(DEFAULT)) {
			// The expected shape is "themeKey DEFAULT fallback". The fallback is used only when
			// the brand value is unset.
			String[] parts = brandMigrationGoal.split(DEFAULT);
			brandMigrationGoal = parts[0].trim();
			brandSetting = getZenBrandProperty(brandMigrationKey);
			if(!BravelixString.isSet(brandSetting)) {
				brandSetting = parts[1].trim();
			}
		} else {
			brandSetting = getZenBrandProperty(brandMigrationKey);
		}

		/* Don't migrate blank or null brand settings. */
		if (!TextUtils.stringSet(brandSetting))
			return;

		/* Special properties: */
		if (brandMigrationGoal.contains(ON_IF_SET)) {
			String themeKey = brandMigrationGoal.substring(0,
					brandMigrationGoal.indexOf(ON_IF_SET)).trim();
			// Reads the brand value again without the DEFAULT fallback, so "on" is written only
			// when the brand itself sets the value.
			String value = getZenBrandProperty(brandMigrationKey);
			if (TextUtils.stringSet(value)) {
				applyProperty(targetTheme, themeKey, THEME_ON);
			}
			return;
		}

		if (brandMigrationGoal.contains(BACKGROUND_IMAGE_POSITION)) {
			migratePropertyBackgroundImage(brandMigrationKey, brandMigrationGoal, targetTheme);
			return;
		}

		if (brandMigrationGoal.contains(BORDER_STYLE)) {
			migratePropertyBorderStyle(brandMigrationKey, brandMigrationGoal, targetTheme);
			return;
		}

		if (brandMigrationGoal.contains(SUBSTITUTION)) {
			String brandValue = getZenBrandProperty(brandMigrationKey);
			// The expected shape is "themeKey SUBSTITUTION template". Each "$1" in the template is
			// replaced by the brand value. For example, "url($1)" with "a.png" gives "url(a.png)".
			String[] parts = brandMigrationGoal.split(SUBSTITUTION);
			String themeKey = parts[0].trim();
			String themeValue = parts[1].trim();
			themeValue = themeValue.replace(PROPERTY_PLACEHOLDER, brandValue);
			applyProperty(targetTheme, themeKey, themeValue);
			return;
		}

		/* Strip the Zen "gradients/" prefix; gradient images are copied into the theme images dir: */
		if(brandSetting.startsWith("gradients/")) {
			// 10 is the length of "gradients/". For example, "gradients/top.png" becomes
			// "top.png", which matches the flat images directory.
			brandSetting = brandSetting.substring(10);
		}
		
		/* Just apply the setting to the theme property: */
		applyProperty(targetTheme, brandMigrationGoal, brandSetting);
	}

	/**
	 * The expected shape is "positionKey BACKGROUND_IMAGE_POSITION repeatKey". The first token
	 * that contains "repeat" goes to repeatKey, and the rest goes to position. For example, "top
	 * left no-repeat" gives repeat "no-repeat" and position "top left". When no token contains
	 * "repeat", the repeat value is blank and is not written.
	 */
	protected void migratePropertyBackgroundImage(String brandMigrationKey, String brandMigrationGoal, String targetTheme) throws IOException {
		String[] parts = brandMigrationGoal.split(BACKGROUND_IMAGE_POSITION);
		String positionKey = parts[0].trim();
		String repeatKey = parts[1].trim();
		String zenBrandValue = getZenBrandProperty(brandMigrationKey);
		
		/* Need to strip repeat value out of background image position value: */
		Pattern pattern = Pattern.compile("^(.*?)\\s*(\\S*repeat\\S*)\\s*(.*?)$", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(zenBrandValue.trim());
		String repeat = "";
		String position = "";

		if(matcher.find()) {
			repeat = matcher.group(2);
			position = (matcher.group(1).trim() + " " + matcher.group(3).trim()).trim();
		} else {
			position = zenBrandValue;
		}
		
		applyProperty(targetTheme, repeatKey, repeat);
		applyProperty(targetTheme, positionKey, position);		
	}
	
	/**
	 * The expected shape is "sizeKey BORDER_STYLE styleKey BORDER_STYLE colorKey". For example,
	 * "1px solid #ccc" gives style "solid", size "1px" and color "#ccc".
	 */
	protected void migratePropertyBorderStyle(String brandMigrationKey, String brandMigrationGoal, String targetTheme) throws IOException {
		String[] parts = brandMigrationGoal.split(BORDER_STYLE);
		String borderSizeKey = parts[0].trim();
		String borderStyleKey = parts[1].trim();
		String borderColorKey = parts[2].trim();
		String zenBorderValue = getZenBrandProperty(brandMigrationKey);
		
		Pattern pattern = Pattern.compile("^(.*?)\\s*(solid|dotted|dashed|dotted|double)\\s*(.*?)$", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(zenBorderValue.trim());
		String style = "";
		if(matcher.find()) {
			style = matcher.group(2);
			zenBorderValue = (matcher.group(1) + " " + matcher.group(3)).trim();
		}
		
		List<String> borderStyles = BravelixString.split(zenBorderValue);
		
		if(TextUtils.stringSet(style)) {
			applyProperty(targetTheme, borderStyleKey, style);
			if(borderStyles.size()>0) {
				applyProperty(targetTheme, borderSizeKey, borderStyles.get(0).trim());				
			}
			if(borderStyles.size()>1) {
				applyProperty(targetTheme, borderColorKey, borderStyles.get(1).trim());
			}
		} else {
			// When no known style word is found, the first token is the size and the last token is
			// the color. A middle token is used as the style only when there are at least three
			// tokens.
			BravelixList styleBits = new BravelixList(borderStyles);
			applyProperty(targetTheme, borderSizeKey, ((String)styleBits.first()).trim());			
			if(borderStyles.size()>2) {
				applyProperty(targetTheme, borderStyleKey, borderStyles.get(1).trim());
			}			
			if(borderStyles.size()>1) {
				applyProperty(targetTheme, borderColorKey, ((String)styleBits.last()).trim());
			}
		}
	}
		
	/**
	 * Audit mode and built-in brands leave all files untouched. Any failure is logged rather than
	 * thrown, so the end-of-migration log line is always written.
	 */
	public void migrateZenBrand(String brandName) throws IOException {
		/* Don't mess with files when Audit is enabled!: */
		if (Migrator.isAuditing())
			return;

		if (isBuiltInBrand(brandName))
			return;

		String themeName = generateThemeName(brandName);
		logMigratingBrand(brandName, themeName);
		setMigratingFromBrand(brandName);
		setMigratingToTheme(themeName);

		try {
			File workingDir = new File(BravelixFile.getConfluenceTempDirectoryPath(THEME_WORKING_DIR), themeName);
			setMigratingThemeDir(workingDir);
			// This order is needed: CSS must be copied before its references are converted, and
			// the theme is deployed only after both steps.
			copyBrandResourcesToTheme(); // copy brand images, etc to theme dir
			migrateBrandProperties(); // map brand properties to theme properties
			convertCSSVelocityReferences(brandName); // Renames properties referenced in CSS files.
			deployNewTheme();
		} catch (IOException ioe) {
			Logger.error("Unable to create working directory for migrating brand "
					+ brandName + " to theme " + themeName, ioe);
		} catch (Exception e) {
			Logger.error("Failed to migrate one or more brand resources for Zen Brand: "
							+ brandName, e);
		}

		logEndMigratingBrand(brandName);
	}

	protected void warnIfSet(String brandMigrationKey) {
		String brandValue = getZenBrandProperty(brandMigrationKey);
		if (TextUtils.stringSet(brandValue)) {
			Logger.audit("Non-migratable brand property set in " + getMigratingFromBrand(), brandMigrationKey + "=" + brandValue, Logger.getAuditFile());
		}
	}

}
