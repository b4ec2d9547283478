package com.bravelix.core.theme;

import com.atlassian.confluence.plugin.descriptor.ThemeModuleDescriptor;
import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.BravelixDeveloperSettingsListener;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import jakarta.servlet.http.HttpServlet;

import org.apache.commons.collections.EnumerationUtils;

/**
 * Locates theme resources. In developer mode, files are read from the
 * external development location on the file system; otherwise, they are
 * read from the theme plugin's embedded resources.
 */
public class ThemeResourceServlet extends HttpServlet {

	/**
	 * Complete plugin key, plugin key plus module key, used to match theme descriptors by
	 * getCompleteKey.
	 */
	public static final String THEME_KEY = "com.bravelix.themepress:theme-base";
	public static final String THEME_MODULE_KEY = "theme-base";
	protected static final String THEME_RESOURCE_DESCRIPTOR_TAG = "theme/";
	protected static final String BUILT_IN_THEMES_RESOURCE_DESCRIPTOR_TAG = "themes/";
	protected static final String RENDER_SERVLET_PATH = "/plugins/servlet/themepress";
	/**
	 * Lazily computed and shared by all callers; reset to null by the settings listener so the
	 * next read recomputes it.
	 */
	protected static String parseFileLocation = null;

	static {
		// Forget the cached parse location whenever the developer settings change
		ExternalDevelopmentModeSettings.addListener(new BravelixDeveloperSettingsListener() {

			@Override
			public void externalDevelopmentModeSettingsChanged() {
				parseFileLocation = null;
			}

		});
	}

	/**
	 * Return the direct URL to the theme
	 */
	public static String directURL() {
		return ExternalDevelopmentMode.zenDirectURL(THEME_KEY);
	}

	/**
	 * Return the theme's root directory. If developer mode is enabled, return
	 * the ExternalDevelopmentMode's file location; otherwise, use the Theme
	 * Resource Descriptor to find the theme location.
	 */
	protected static String externalFileLocation() {
		// The branch is decided on every call, so switching developer mode takes effect
		// immediately here, unlike the cached parse location.
		if (ExternalDevelopmentMode.isDeveloperMode())
			return ExternalDevelopmentMode.externalFileLocation();
		else
			return getEmbeddedFileLocation(THEME_KEY);
	}

	protected static String getEmbeddedDirectURL(String aThemeKey) {
		return Confluence.getContextPath() + "/download/resources/" + aThemeKey
				+ "/" + "theme";
	}

	/**
	 * Return the root directory for the specified theme key, without a
	 * trailing separator.
	 */
	protected static String getEmbeddedFileLocation(String moduleKey) {
		// Only the built-in theme key yields a non-empty location; any other key gives an empty
		// string.
		String embeddedResourceDirectory = getThemeResourceDescriptorLocation(moduleKey);
		// Strips one trailing slash or backslash so callers can append "/" plus a filename; for
		// example "theme/" becomes "theme". Math.max keeps the substring end from going negative.
		if (embeddedResourceDirectory.endsWith("/")
				|| embeddedResourceDirectory.endsWith("\\")) {
			embeddedResourceDirectory = embeddedResourceDirectory.substring(0,
					Math.max(0, embeddedResourceDirectory.length() - 1));
		}
		return embeddedResourceDirectory;
	}

	/**
	 * Return the location of the resource to be used in a call to
	 * ClassLoaderUtils.getResourceAsStream. If development mode, return the
	 * Confluence Install file location; otherwise, return the Embedded file
	 * location.
	 */
	public static String getParseFileLocation() {
		// Not synchronized; concurrent first calls may each compute the value, which is harmless
		// because they compute the same result.
		if (parseFileLocation == null)
			parseFileLocation = parseFileLocation(THEME_KEY);
		return parseFileLocation;
	}

	/**
	 * Get the path of the specified file within the embedded theme location.
	 * If the filename is null, return the embedded location itself.
	 */
	public static String getPluginResource(String aFilename) {
		// Always the embedded location, regardless of developer mode.
		String location = getEmbeddedFileLocation(THEME_KEY);
		return aFilename == null ? location : location + "/" + aFilename;
	}

	/**
	 * Get the file with the specified filename from the server. If the filename
	 * is null, return the root directory.
	 */
	public static String getServerFileLocation(String aFilename) {
		String location = externalFileLocation();
		// With a null filename the root directory itself is returned, never a path with a trailing
		// "/null".
		return aFilename == null ? location : location + "/" + aFilename;
	}

	/**
	 * Get the theme descriptor for the specified theme key. If no theme
	 * descriptor can be found, then return null.
	 */
	protected static ThemeModuleDescriptor getThemeDescriptor(String aThemeKey) {
		// Linear scan over all available theme descriptors; the first exact match on the complete
		// key wins.
		for (Iterator descriptorsIt = Confluence.getThemeManager()
				.getAvailableThemeDescriptors().iterator(); descriptorsIt
				.hasNext();) {
			ThemeModuleDescriptor descriptor = (ThemeModuleDescriptor) descriptorsIt.next();
			if (descriptor.getCompleteKey().equals(aThemeKey))
				return descriptor;
		}
		return null;
	}

	protected static ResourceDescriptor getThemeResourceDescriptor(
			String aThemeKey) {
		return getThemeResourceDescriptor(aThemeKey, THEME_RESOURCE_DESCRIPTOR_TAG);
	}

	/**
	 * Get the resource descriptor with the specified name within the specified
	 * theme descriptor. If one cannot be found, then return null.
	 */
	protected static ResourceDescriptor getThemeResourceDescriptor(
			String aThemeKey, String resourceName) {
		ThemeModuleDescriptor themeDescriptor = getThemeDescriptor(aThemeKey);
		if (themeDescriptor == null)
			return null;
		for (Iterator resourceDescriptorsIt = themeDescriptor
				.getResourceDescriptors().iterator(); resourceDescriptorsIt
				.hasNext();) {
			ResourceDescriptor resourceDescriptor = (ResourceDescriptor) resourceDescriptorsIt.next();
			// Matches on the resource name, such as "theme/" or "themes/", not on its location.
			if (resourceDescriptor.getName().equals(resourceName)) {
				return resourceDescriptor;
			}
		}
		return null;
	}

	/**
	 * Return the theme folder relative to root of the zip (ex: theme/).
	 */
	protected static String getThemeResourceDescriptorLocation(String moduleKey) {

		/*
		 * Only the built-in theme has a resource location
		 */
		if (!THEME_KEY.equals(moduleKey)) {
			return "";
		}

		ResourceDescriptor resourceDescriptor = getThemeResourceDescriptor(moduleKey);
		if (resourceDescriptor == null) {
			return "";
		}
		return resourceDescriptor.getLocation();
	}

	/**
	 * Return the theme resources folder relative to root of the zip, or an
	 * empty string if it cannot be found.
	 */
	protected static String getThemeResourceLocation() {
		ResourceDescriptor resourceDescriptor = getThemeResourceDescriptor(
				THEME_KEY, BUILT_IN_THEMES_RESOURCE_DESCRIPTOR_TAG);
		if (resourceDescriptor == null) {
			return "";
		} else {
			return resourceDescriptor.getLocation();
		}
	}

	/**
	 * Get the plugin that provides the theme.
	 */
	public static Plugin getZenPlugin() {
		// Throws NullPointerException when the theme descriptor is not installed, because
		// getThemeDescriptor returns null then.
		return getThemeDescriptor(THEME_KEY).getPlugin();
	}

	/** 
	 * Get the date the theme plugin was loaded.
	 */
	public static Date getZenPluginLoaded() {
		return getZenPlugin().getDateLoaded();
	}

	/**
	 * Return the location of the resource to be used in a call to
	 * ClassLoaderUtils.getResourceAsStream. If development mode, return the
	 * Confluence Install file location; otherwise, return the Embedded
	 * file location.
	 */
	public static String parseFileLocation(String moduleKey) {
		// Uncached; getParseFileLocation stores this result until developer settings change.
		return ExternalDevelopmentMode.isDeveloperMode() ? ExternalDevelopmentMode
			.confluenceInstallFileLocation()
			: getEmbeddedFileLocation(moduleKey);
	}

	/**
	 * Return the proxy URL to the theme
	 */
	public static String renderURL() {
		return Confluence.getContextPath() + RENDER_SERVLET_PATH;
	}

	/**
	 * Get the theme resource with the specified filename. If in development
	 * mode, get the file from the external development location; otherwise
	 * get it from the theme plugin.
	 */
	public static InputStream themeResource(String aFilename)
			throws FileNotFoundException {
		if (ExternalDevelopmentMode.isDeveloperMode()) {
			// Reads straight from the file system, so a missing file raises FileNotFoundException.
			return new FileInputStream(new File(getServerFileLocation(aFilename)));
		} else {
			// Class loader lookup returns null for a missing resource instead of throwing.
			return ClassLoaderUtils.getResourceAsStream(getParseFileLocation()
					+ "/" + aFilename, ThemeResourceServlet.class);
		}
	}

	/**
	 * Get the theme resource with the specified filename from the built-in
	 * themes resource location.
	 */
	public static InputStream themeResourceFromJar(String aFilename)
			throws FileNotFoundException {
		return ClassLoaderUtils.getResourceAsStream(getThemeResourceLocation()
				+ "/" + aFilename, ThemeResourceServlet.class);
	}

	/**
	 * Get the text contents of the theme resource with the specified filename.
	 * If it cannot be read, log the error and return an empty string.
	 */
	public static String themeResourceTextContents(String filename) {
		try {
			// Only IOException is caught; the caller receives an empty string on failure and the
			// error is logged.
			return BravelixFile.readInputStream(themeResource(filename));
		} catch (IOException ex) {
			BravelixLog.logError("Failed to read theme resource file: " + filename, ex);
			return "";
		}
	}

	/**
	 * Get the theme resources with the specified location. If in development
	 * mode, list the files in that directory on the file system (an empty list
	 * if it is not a directory); otherwise, use the class loader resources.
	 */
	public static List themeResources(String location) throws IOException {
		if (ExternalDevelopmentMode.isDeveloperMode()) {
			File dir = new File(getServerFileLocation(location));
			// In developer mode the list holds File objects; outside it, the list holds class
			// loader URLs, so callers must handle both element types.
			return dir.isDirectory() ? Arrays.asList(dir.listFiles()) : new ArrayList();
		} else {
			Enumeration resources = ClassLoaderUtils.getResources(
					getParseFileLocation() + "/" + location, ThemeResourceServlet.class);
			return EnumerationUtils.toList(resources);
		}
	}

}
