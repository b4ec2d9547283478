package com.bravelix.themepress.settings;

import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.util.ThemePress;

import java.io.File;
import java.util.Map;

/**
 * Helps in calculating and managing the javascript cache for a theme.
 * 
 *
 */
public class ThemeJavaScriptCacheHelper extends ThemeCacheHelper {

	/**
	 * Gets a javascript cache helper for the theme name and custom code given
	 * in the cache key
	 * 
	 * @param cacheKey
	 *            in the format: "theme name~~~tweaker~~~custom code~~~skip
	 *            designer support"
	 */
	public ThemeJavaScriptCacheHelper(String cacheKey) {
		this(cacheKey, 0);
	}

	/**
	 * Gets a javascript cache helper for the theme name and custom code given
	 * in the cache key
	 * 
	 * @param cacheKey
	 *            in the format: "theme name~~~tweaker~~~custom code~~~skip
	 *            designer support"
	 */
	public ThemeJavaScriptCacheHelper(String cacheKey, long compiledAt) {
		// The "css" argument is passed here as well, as in the CSS helper.
		super(cacheKey, "css", compiledAt);
		setThemeName(getBits().first());
		setTweaker(getBits().size() > 1 ? getBits().get(1) : "");
		// The custom code flag is set only when a third bit exists and equals "theme"; anything
		// else means base code.
		setCustomCode(bits.size() > 2 && ThemeJavaScriptCache.CUSTOM_CODE_KEY.equals(bits.get(2)));
		// Only the last bit is read, so a key with a single bit is compared with its theme name.
		setSkipDesignerSupport(ThemeJavaScriptCache.EDIT_KEY.equals(bits.last()));
	}

	/**
	 * Gets the javascript that corresponds to the cacheKey
	 * 
	 */
	public static String calculateJavaScript(String cacheKey) {
		ThemeJavaScriptCacheHelper cacheHelper = new ThemeJavaScriptCacheHelper(cacheKey);
		String themeName = cacheHelper.getThemeName();
		StringBuilder buffer = new StringBuilder(500000);
		// Custom and base code are compiled under different keys, so each bundle holds only one of
		// the two groups.
		if (cacheHelper.isCustomCode()) {
			// The return value is discarded; the file list is read again through filesFromTheme
			// below.
			ThemeProperties.getThemeProperties(themeName).getJavascriptFiles();
			BravelixThemeSettings.readJavascriptFiles(buffer, cacheHelper.filesFromTheme(),
					themeName, "Theme Custom Code");
		}

		// Base code
		else {
			Map<String, String> i18nPropertiesFiles = BravelixThemeSettings
					.javascriptI18nPropertiesFiles();
			// The i18n properties are updated before the Theme Press files are read.
			BravelixThemeSettings.updateJavascriptI18nProperties(i18nPropertiesFiles);
			BravelixThemeSettings.readJavascriptFiles(buffer, cacheHelper.filesFromThemePress(),
					themeName, "Bravelix Theme Press");
			BravelixThemeSettings.readJavascriptFiles(buffer, cacheHelper.filesFromPlugins(),
					themeName, "Third-Party Theme Press Plugin");
		}

		return buffer.toString();
	}

	/**
	 * Gets a list of javascript files that this cache needs from plugins
	 * 
	 */
	public String filesFromPlugins() {
		return BravelixThemeSettings.javascriptFilesForThemePressPlugins();
	}

	/**
	 * Gets a list of javascript files that this cache needs for the selected
	 * theme
	 * 
	 */
	public String filesFromTheme() {
		return ThemeProperties.getThemeProperties(getThemeName()).getJavascriptFiles();
	}

	/**
	 * Gets a list of javascript files that this cache needs from Bravelix Theme
	 * Press
	 * 
	 */
	public String filesFromThemePress() {
		// Designer files are included only when designer support is not skipped and designing is
		// active.
		return BravelixConfigProperties.getJavaScriptFilesList(!isSkipDesignerSupport()
				&& ExternalDevelopmentMode.isDesigning());
	}

	public boolean isCustomCode() {
		return customCode;
	}

	public boolean isSkipDesignerSupport() {
		return skipDesignerSupport;
	}

	/**
	 * @return true if any of the external development has changed some files,
	 *         meaning that the cache needs to reload
	 */
	public boolean needsUpdate() {
		if (!isDeveloperMode()) {
			return false;
		}
		for (String filename : BravelixString.split(filesFromThemePress())) {
			// The lookup uses the "scripts" folder and "js" extension, as readJavascriptFile does, with
			// the JavaScript file names from filesFromThemePress.
			File file = BravelixThemeSettings.getExternalDevelopmentFile(ThemePress.PLUGIN_KEY,
					filename, "scripts", "js");
			// Only Theme Press files are checked, so changes to theme or plugin files do not
			// trigger a reload here.
			if (file.lastModified() > compiledAt) {
				return true;
			}
		}
		return false;
	}

	public void setCustomCode(boolean customCode) {
		this.customCode = customCode;
	}

	public void setSkipDesignerSupport(boolean skipDesignerSupport) {
		this.skipDesignerSupport = skipDesignerSupport;
	}

	protected boolean customCode;
	protected boolean skipDesignerSupport;

}
