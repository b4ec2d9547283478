package com.bravelix.core.develop;

import com.bravelix.core.confluence.BravelixDataStore;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixBoolean;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The developer settings, kept in the global data store: whether theme files are read from an
 * external folder (developer mode), that folder, and whether the theme caches are on. Every change
 * is told to the registered listeners.
 */
public class ExternalDevelopmentModeSettings {

	public static final String USE_THEME_DEV_ENV_KEY = "com.bravelix.develop.useThemeDevEnv";
	public static final String EXTERNAL_LOCATION_KEY = "com.bravelix.develop.externalLocation";
	public static final String CACHES_DISABLED_KEY = "com.bravelix.develop.cachesDisabled";
	public static final String THEME_PRESS_PLUGIN_KEY = "com.bravelix.themepress";
	public static final String THEME_FOLDER = "theme";

	/**
	 * Copy-on-write lets a listener be added while the list is being walked; each walk sees the
	 * list as it was when the walk began. Adding a listener twice makes it be told twice.
	 */
	protected static final List<BravelixDeveloperSettingsListener> listeners = new CopyOnWriteArrayList<>();

	public static void addListener(BravelixDeveloperSettingsListener listener) {
		listeners.add(listener);
	}

	protected static void settingsChanged() {
		for (BravelixDeveloperSettingsListener listener : listeners) {
			// Each listener is guarded on its own, so one failure neither stops the rest nor
			// undoes the stored value.
			try {
				listener.externalDevelopmentModeSettingsChanged();
			} catch (RuntimeException ex) {
				BravelixLog.logError("A developer settings listener failed.", ex);
			}
		}
	}

	public static boolean cachesEnabled() {
		// With no stored value the caches are on.
		return !BravelixBoolean.booleanValue(BravelixDataStore.getString("", CACHES_DISABLED_KEY));
	}

	public static void disableCaches() {
		BravelixDataStore.setString("", CACHES_DISABLED_KEY, "true");
		settingsChanged();
	}

	public static void enableCaches() {
		// Storing null removes the value, so cachesEnabled reads true again.
		BravelixDataStore.setString("", CACHES_DISABLED_KEY, null);
		settingsChanged();
	}

	public static String getExternalLocation() {
		return BravelixDataStore.getString("", EXTERNAL_LOCATION_KEY);
	}

	/**
	 * An empty location removes the setting. A trailing separator is dropped.
	 */
	public static void setExternalLocation(String location) {
		// For example, " /work/dev// " becomes /work/dev. A location made only of separators
		// becomes empty and removes the setting.
		String value = location == null ? null : location.trim().replaceAll("[/\\\\]+$", "");
		BravelixDataStore.setString("", EXTERNAL_LOCATION_KEY, value == null || value.isEmpty() ? null : value);
		settingsChanged();
	}

	public static boolean useThemeDevEnv() {
		return BravelixBoolean.booleanValue(BravelixDataStore.getString("", USE_THEME_DEV_ENV_KEY));
	}

	/**
	 * "on" turns developer mode on; null (or any value that is not true) turns it off.
	 */
	public static void setUseThemeDevEnv(String value) {
		// A true value is stored as given, without rewriting it.
		BravelixDataStore.setString("", USE_THEME_DEV_ENV_KEY, BravelixBoolean.booleanValue(value) ? value : null);
		settingsChanged();
	}

	/**
	 * The external folder that holds one kind of file (css, scripts...) of a plug-in: the theme
	 * folder of the external location for Theme Press itself, and of a sub-folder named by the
	 * plug-in key for another plug-in.
	 */
	public static String getResourceLocation(String pluginKey, String type) {
		File root = new File(String.valueOf(getExternalLocation()));
		// A null key is handled like Theme Press itself.
		if (pluginKey != null && !THEME_PRESS_PLUGIN_KEY.equals(pluginKey)) {
			root = new File(root, pluginKey);
		}
		// For example, location /dev with type css gives /dev/theme/css for Theme Press and
		// /dev/other/theme/css for the plug-in key other.
		return new File(new File(root, THEME_FOLDER), type).getPath();
	}
}
