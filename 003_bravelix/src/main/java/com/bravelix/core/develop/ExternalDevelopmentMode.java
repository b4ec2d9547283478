package com.bravelix.core.develop;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Developer mode: while it is on and the external location holds a theme folder, theme files are
 * read from that folder instead of from the plug-in.
 */
public class ExternalDevelopmentMode {

	/** The link, in the site's home folder, through which the site reaches the external theme folder. */
	public static final String THEME_DEV_LINK = "bravelix/themedev";

	public static boolean isDeveloperMode() {
		// Both are needed: a setting left on after the folder is gone falls back to the plug-in's
		// files.
		return ExternalDevelopmentModeSettings.useThemeDevEnv() && hasValidExternalFiles();
	}

	/**
	 * Designing a theme means the theme caches are off, so each change shows at once.
	 */
	public static boolean isDesigning() {
		return !ExternalDevelopmentModeSettings.cachesEnabled();
	}

	/**
	 * The theme folder of the external location, without a trailing separator; null when no
	 * location is set.
	 */
	public static String externalFileLocation() {
		String location = ExternalDevelopmentModeSettings.getExternalLocation();
		// For example, a location of /work/dev gives /work/dev/theme. Stored locations carry no
		// trailing separator.
		return location == null ? null
				: new File(location, ExternalDevelopmentModeSettings.THEME_FOLDER).getPath();
	}

	public static boolean hasValidExternalFiles() {
		String location = externalFileLocation();
		// A missing path or a plain file does not count.
		return location != null && new File(location).isDirectory();
	}

	protected static File themeDevLink() {
		// Always under the home folder, whatever the external location is.
		return new File(Confluence.getConfluenceHome(), THEME_DEV_LINK);
	}

	/**
	 * The theme folder as the site reaches it: a symbolic link in the home folder to the external
	 * theme folder, made when missing. If the link cannot be made, the external folder itself.
	 */
	public static String confluenceInstallFileLocation() {
		File link = themeDevLink();
		String target = externalFileLocation();
		if (target == null)
			return null;
		try {
			// A link aimed at another folder is removed so it can be made again. A real file or
			// folder at this path is kept, and then making the link fails and the external folder
			// is returned.
			if (Files.isSymbolicLink(link.toPath())
					&& !Files.readSymbolicLink(link.toPath()).equals(new File(target).toPath()))
				Files.delete(link.toPath());
			if (!Files.isSymbolicLink(link.toPath())) {
				// The bravelix folder in the home folder may not exist yet.
				Files.createDirectories(link.getParentFile().toPath());
				Files.createSymbolicLink(link.toPath(), new File(target).toPath());
			}
			return link.getPath();
		} catch (IOException | UnsupportedOperationException ex) {
			BravelixLog.logWarning("Could not link the external theme folder: " + ex.getMessage());
			return target;
		}
	}

	public static void removeThemeDevSymLink() {
		File link = themeDevLink();
		try {
			// Only a link is deleted, never the folder it points to or a real folder in its place.
			if (Files.isSymbolicLink(link.toPath()))
				Files.delete(link.toPath());
		} catch (IOException ex) {
			BravelixLog.logError("Could not remove the theme development link " + link, ex);
		}
	}

	/**
	 * The address at which the site serves the theme's files: the plug-in's theme resources, or in
	 * developer mode the linked external theme folder.
	 */
	public static String zenDirectURL(String themeKey) {
		// The themedev segment matches the last part of THEME_DEV_LINK, giving
		// <base>/download/resources/<key>/themedev in developer mode and .../<key>/theme
		// otherwise.
		return Confluence.getBaseUrl() + "/download/resources/" + themeKey + "/"
				+ (isDeveloperMode() ? "themedev" : ExternalDevelopmentModeSettings.THEME_FOLDER);
	}
}
