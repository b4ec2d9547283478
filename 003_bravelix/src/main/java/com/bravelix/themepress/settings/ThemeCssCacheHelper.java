package com.bravelix.themepress.settings;

import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.util.ThemePress;

import java.io.File;
import java.util.Map;

/**
 * Helps in calculating and managing the CSS cache for a theme
 * 
 *
 */
public class ThemeCssCacheHelper extends ThemeCacheHelper {

	/**
	 * Gets a CSS cache helper for the theme name and media given in the cache
	 * key
	 * 
	 * @param cacheKey
	 *            in format: "theme name~~~tweaker~~~media type"
	 */
	public ThemeCssCacheHelper(String cacheKey) {
		this(cacheKey, 0);
	}

	/**
	 * Gets a CSS cache helper for the theme name and media given in the cache
	 * key
	 * 
	 * @param cacheKey
	 *            in format: "theme name~~~tweaker~~~media type"
	 */
	public ThemeCssCacheHelper(String cacheKey, long compiledAt) {
		super(cacheKey, "css", compiledAt);
		// The first bit is the theme name and the last is the media type, so a key with a single
		// bit gives the same value to both.
		setThemeName(getBits().first());
		// With fewer than two bits the tweaker defaults to an empty string.
		setTweaker(getBits().size() > 1 ? getBits().get(1) : "");
		setMediaType(getBits().last());
	}

	/**
	 * Gets the CSS that corresponds to a cache key
	 * 
	 */
	public static String calculateCss(String cacheKey) {
		ThemeCssCacheHelper cacheHelper = new ThemeCssCacheHelper(cacheKey);
		String themeName = cacheHelper.getThemeName();
		StringBuilder buffer = new StringBuilder();
		Map velocityContext = BravelixThemeSettings.getCSSVelocityContext(ThemeProperties
				.getThemeProperties(themeName));

		// The order of these three reads sets the order in the output, so theme custom code comes
		// last and follows the plugin and Theme Press CSS.
		BravelixThemeSettings.readCssFiles(buffer, cacheHelper.filesFromThemePress(), themeName,
				velocityContext, "Bravelix Theme Press");

		BravelixThemeSettings.readCssFiles(buffer, cacheHelper.filesFromPlugins(), themeName,
				velocityContext, "Third-Party Theme Press Plugin");

		BravelixThemeSettings.readCssFiles(buffer, cacheHelper.filesFromTheme(), themeName,
				velocityContext, "Theme Custom Code");

		// Drop declarations that are empty or whose value is only unresolved $variables
		String result = buffer.toString().replaceAll("\\s*[a-zA-Z-]+\\s*:\\s*;\\s*", "")
				.replaceAll("\\s*[a-zA-Z-]+\\s*:\\s*(\\$[a-zA-Z.]+\\s*)+;\\s*", "");

		return result;
	}

	/**
	 * Gets a list of CSS files that this cache needs from plugins
	 * 
	 */
	public String filesFromPlugins() {
		return BravelixThemeSettings.cssFilesForThemePressPlugins(getMediaType());
	}

	/**
	 * Gets a list of CSS files that this cache needs for the selected theme
	 * 
	 */
	public String filesFromTheme() {
		ThemeProperties themeProperties = ThemeProperties.getThemeProperties(themeName);
		// Print is checked first; edit media gets no theme files at all.
		if (isPrint())
			return themeProperties.getCssFilesForPrintMedia();
		else if (!isEdit())
			return themeProperties.getCssFilesForAllMedia();
		else
			return "";
	}

	/**
	 * Gets a list of CSS files that this cache needs from Bravelix Theme Press
	 * 
	 */
	public String filesFromThemePress() {
		if (isPrint())
			return BravelixConfigProperties.getCssPrintFilesList();
		else if (isEdit())
			return BravelixConfigProperties.getCssEditFilesList();
		else
			return BravelixConfigProperties.getCssAllFilesList();
	}

	public String getMediaType() {
		return mediaType;
	}

	/**
	 * @return true if this cache is being used in the WYSYWG editor
	 */
	public boolean isEdit() {
		// The comparison ignores case and is false for a null media type.
		return "edit".equalsIgnoreCase(mediaType);
	}

	/**
	 * @return true if this cache is being used for print
	 */
	public boolean isPrint() {
		return "print".equalsIgnoreCase(mediaType);
	}

	/**
	 * @return true if any of the external development has changed some files,
	 *         meaning that the cache needs to reload
	 */
	public boolean needsUpdate() {
		// Outside developer mode the cached CSS is never reported stale.
		if (!isDeveloperMode())
			return false;
		for (String filename : BravelixString.split(filesFromThemePress())) {
			File file = BravelixThemeSettings.getExternalDevelopmentFile(ThemePress.PLUGIN_KEY,
					filename, "css", "css");
			// With compiledAt at 0, any existing file with a nonzero modification time forces an
			// update.
			if (file.lastModified() > compiledAt)
				return true;
		}
		return false;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	protected String mediaType;

}
