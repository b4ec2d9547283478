/*
 * Manages theme folders on disk through a lazily built, process-wide map from theme name to
 * ThemePlugin, plus static helpers that locate, list, install, copy, unpack, zip and remove theme
 * directories. In developer mode, locations resolve under the external designs/themes directory
 * instead of the plugin location, and built-in themes are not installed. Instances edit one theme
 * in place: updateProperty rewrites single lines of theme.properties, and the extra-file writers
 * keep each written or deleted file inside the theme's css or scripts folder by comparing
 * canonical paths. copy and removePlugin end with resetThemes, which drops the cached map so the
 * next lookup rescans, and publishes a cluster event.
 */
package com.bravelix.themepress.settings;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.user.util.FileUtils;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.core.util.BravelixZipFile;
import com.bravelix.themepress.designer.ThemePluginAccess;
import com.bravelix.themepress.designer.ThemeUndoStack;
import com.bravelix.themepress.events.cluster.ThemeUpdateClusterEvent;
import com.bravelix.themepress.util.ThemePress;

import java.awt.Image;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Wraps one theme folder; the static side owns the shared cache of validated instances.
 */
public class ThemePlugin

	{

	public static final String PROPERTIES_FILE = "theme.properties";

	public static final String EXTERNAL_DEV_THEMES_DIRECTORY = "designs"
			+ BravelixFile.separator() + "themes";

	public static final String IMAGES_DIRECTORY = "images";

	public static final String CSS_EXTRAS_IGNORE = "zenExtraCSSIgnore";

	public static final String CSS_EXTRAS_CREATE = "zenExtraCSSCreate";

	public static final String CSS_EXTRAS_REMOVE = "zenExtraCSSRemove";

	public static final String JAVASCRIPT_EXTRAS_IGNORE = "zenExtraJavascriptIgnore";

	public static final String JAVASCRIPT_EXTRAS_CREATE = "zenExtraJavascriptCreate";

	public static final String JAVASCRIPT_EXTRAS_REMOVE = "zenExtraJavascriptRemove";

	public static final String ZEN_EXTRA_FILES = "zenExtraFiles";

	public static final String FONTS_DIRECTORY = "fonts";

	public static final String SPLASH_THEME = "splash";

	public static final String VANILLA_THEME = "vanilla";

	public static final List<String> BUILT_IN_THEMES = Arrays.asList(new String[]
		{ SPLASH_THEME, VANILLA_THEME });

	public static final List<String> IMAGE_EXTENSIONS = Arrays.asList(new String[]
		{ "png", "gif", "jpg" });

	/**
	 * Null until the first getThemePlugins call and again after reloadThemes; it is read and
	 * replaced only under the class lock.
	 */
	protected static Map<String, ThemePlugin> themePlugins;

	protected File themeFolder;

	protected String themeName;

	public ThemePlugin(File themeFolder) throws IOException

		{

		this.themeFolder = themeFolder;
		// The theme name is the folder's last path segment, so the folder for "ocean" must be
		// named exactly "ocean".
		themeName = themeFolder.getName();

		}

	/**
	 * Reads the theme straight from disk rather than from the cache and walks every top-level JSON
	 * key. For example, {"headerColor":"#fff"} becomes the line headerColor=#fff. The
	 * zenExtraFiles object is turned into files under css and scripts, and any other value is
	 * stored through its toString form.
	 */
	public static void apply(String themeName, String themePropertiesJSON) throws IOException,
			ExecutionException

		{

		ThemePlugin theme = readTheme(themeName);
		JSONObject json = new JSONObject(themePropertiesJSON);
		Iterator<String> it = json.keys();
		while (it.hasNext())
			{
			String key = it.next();
			Object value = json.get(key);

			if (ZEN_EXTRA_FILES.equals(key))
				{
				// The value must be a JSON object, or the cast throws and keys not yet visited are
				// left unapplied.
				theme.writeZenExtraFiles((JSONObject) value);
				}

			// create/remove lists are handled with the extra files, not stored as properties
			else if ((CSS_EXTRAS_CREATE.equals(key))
					|| (JAVASCRIPT_EXTRAS_CREATE.equals(key)) || (CSS_EXTRAS_REMOVE.equals(key))
					|| (JAVASCRIPT_EXTRAS_REMOVE.equals(key)))
				{
				// do nothing
				}
			else
				{
				theme.updateProperty(key, value.toString());
				}
			}

		// Cached properties for this theme are cleared only once all keys are written, so readers
		// do not see a half-applied set.
		ThemeProperties.reset(themeName);

		}

	public static void apply(String themeName, String property, String value)
			throws IOException, ExecutionException

		{

		ThemePlugin theme = readTheme(themeName);
		theme.updateProperty(property, value);
		ThemeProperties.reset(themeName);

		}

	public static void copy(String themeName, String newthemeName) throws Exception

		{

		copy(themeName, newthemeName, false);

		}

	/**
	 * Copy a theme and its files, except the sprite and temp folders.
	 */

	public static void copy(String themeName, String newThemeName, boolean force)
			throws Exception

		{

		// The duplicate check goes through getAvailableThemes; with force the copy goes ahead and
		// merges into any existing target folder.
		if (!force && ThemePlugin.isInstalled(newThemeName))
			{
			throw new Exception(newThemeName + " already exists");
			}

		File sourceThemeFile = getThemeDirectory(themeName);

		File targetThemeFile = getThemeDirectory(newThemeName);

		// The whole tree is copied first, and sprite and temp are then deleted from the target
		// only, so the source theme keeps its own.
		BravelixFile.copy(sourceThemeFile, targetThemeFile);

		BravelixFile.removeFile(new File(targetThemeFile, "sprite"));
		BravelixFile.removeFile(new File(targetThemeFile, "temp"));

		ThemePlugin theme = new ThemePlugin(targetThemeFile);

		// The copied theme.properties still names the source theme until this line rewrites it.
		theme.updateProperty("bravelixThemeName", newThemeName);

		// Clears any undo history stored under the new name so it cannot be replayed onto the
		// copy.
		ThemeUndoStack.getUndoStack(newThemeName).reset();

		resetThemes();

		}

	public static List<String> getAvailableThemes()

		{

		// In developer mode the list comes from a fresh disk scan on every call; otherwise it is a
		// new list built from the cached map's keys, so sorting it leaves the cache alone.
		List<String> themes = ExternalDevelopmentMode.isDeveloperMode()
				? getExternalDevelopmentModeThemes()
				: getPluginThemeNames();

		Collections.sort(themes, String.CASE_INSENSITIVE_ORDER);
		return themes;

		}

	protected static List<String> getExternalDevelopmentModeThemes()

		{

		List<String> themes = new ArrayList<>();
		File themesDirectory = getExternalDevelopmentThemesDirectory();
		// Only subdirectories that hold a theme.properties file count as themes; plain files and
		// other folders are ignored.
		for (File file : themesDirectory.listFiles())
			{
			if (file.isDirectory())
				{
				if ((new File(file, ThemePlugin.PROPERTIES_FILE)).exists())
					{
					themes.add(file.getName());
					}
				}
			}
		return themes;

		}

	public static File getExternalDevelopmentThemesDirectory()

		{

		return new File(ThemeResourceServlet.getServerFileLocation(
				EXTERNAL_DEV_THEMES_DIRECTORY));

		}

	public static File getImageDirectory(String themeName)

		{

		return getThemeResourceFile(themeName, IMAGES_DIRECTORY);

		}

	public static List<String> getImageExtensions()

		{

		return IMAGE_EXTENSIONS;

		}

	public static File getImageLocation(String themeName, String imageName)

		{

		return new File(getImageDirectory(themeName), imageName);

		}

	/**
	 * Returns an empty list for a missing directory. Names are matched on their lowercased
	 * extension, so "Logo.PNG" is accepted and "logo.svg" is not, then sorted ignoring case.
	 */
	public static List<String> getImageNames(File aDirectory)

		{

		if (!aDirectory.exists())
			{
			return new ArrayList<>();
			}

		String[] filenames = aDirectory.list(new FilenameFilter()

			{

			@Override
			public boolean accept(File file, String filename)

				{

				filename = filename.toLowerCase();
				return getImageExtensions().contains(BravelixFile.fileExtension(
						filename).toLowerCase());

				};
			});
		List<String> imageNames = new BravelixList(filenames);
		Collections.sort(imageNames, String.CASE_INSENSITIVE_ORDER);
		return imageNames;

		}

	public static List<String> getImageNames(String themeName)

		{

		return getImageNames(getImageDirectory(themeName));

		}

	/**
	 * Uses the same extension filter as getImageNames and decodes each match. A file that throws
	 * IOException is left out, while ImageIO.read returns null for a format it has no reader for,
	 * so such a name maps to null.
	 */
	public static Map<String, Image> getImages(File aDirectory)

		{

		Map<String, Image> images = new HashMap<>();

		if (!aDirectory.exists())
			{
			return images;
			}

		String[] filenames = aDirectory.list(new FilenameFilter()

			{

			@Override
			public boolean accept(File file, String filename)

				{

				filename = filename.toLowerCase();
				return getImageExtensions().contains(BravelixFile.fileExtension(
						filename).toLowerCase());

				};
			});
		List<String> imageNames = new BravelixList(filenames);
		Collections.sort(imageNames, String.CASE_INSENSITIVE_ORDER);

		for (String name : imageNames)

			{

			File imageFile = new File(aDirectory, name);
			try
				{
				Image image = ImageIO.read(imageFile);
				images.put(name, image);
				}
			catch (IOException e)
				{
				// unreadable image file - skipped
				}
			}

		return images;

		}

	public static Map<String, Image> getImages(String themeName)

		{

		return getImages(getImageDirectory(themeName));

		}

	/**
	 * Skips hidden folders starting with "." and all plain files, so installed .zip archives
	 * beside the folders are not listed.
	 */
	public static List<File> getInstalledThemeFolders()

		{

		List<File> files = new ArrayList<>();
		File pluginDirectory = ThemePress.getThemePluginLocation();
		for (File file : pluginDirectory.listFiles())
			{
			if ((file.isDirectory()) && (!file.getName().startsWith(".")))
				{
				files.add(file);
				}
			}
		return files;

		}

	/**
	 * Narrows the sorted available list to the themes that ThemePluginAccess allows, keeping their
	 * order.
	 */
	public static List<String> getPermittedThemes()

		{

		List<String> themes = new ArrayList<>();
		for (String theme : getAvailableThemes())
			{
			if (ThemePluginAccess.hasThemeAccess(theme))
				{
				themes.add(theme);
				}
			}
		return themes;

		}

	/**
	 * Returns null for an unknown name; the first call loads every installed theme.
	 */
	public static synchronized ThemePlugin getPlugin(String themeName)

		{

		return getThemePlugins().get(themeName);

		}

	public static synchronized List<String> getPluginThemeNames()

		{

		return new ArrayList<>(getThemePlugins().keySet());

		}

	public static File getPluginThemeZipFile(String themeName)

		{

		// Appends ".zip" only when it is missing: "ocean" and "ocean.zip" both give ocean.zip in
		// the theme directory.
		String filename = themeName + (themeName.endsWith(".zip") ? "" : ".zip");
		return new File(getThemeDirectory(), filename);

		}

	public static File getPropertiesFileFullPath(String themeName)

		{

		return new File(getThemeDirectory(themeName), ThemePlugin.PROPERTIES_FILE);

		}

	protected static File getPropertiesLocation(String themeName)

		{

		// Builds a relative path, themes/<name> or designs/themes/<name>, that is not resolved
		// against the theme directory.
		return new File(ExternalDevelopmentMode.isDeveloperMode()
				? EXTERNAL_DEV_THEMES_DIRECTORY
				: "themes", themeName);

		}

	public static File getThemeDirectory()

		{

		// Every theme location below derives from this one developer-mode switch.
		return ExternalDevelopmentMode.isDeveloperMode()
				? getExternalDevelopmentThemesDirectory()
				: ThemePress.getThemePluginLocation();

		}

	public static File getThemeDirectory(String themeName)

		{

		return new File(getThemeDirectory(), themeName);

		}

	public static File getThemeResourceFile(String themeName, String resourcePath)

		{

		File themeLocation = new File(getThemeDirectory(), themeName);
		return new File(themeLocation, resourcePath);

		}

	protected static String getThemeName(File file)

		{

		// Drops the last four characters on the assumption of a ".zip" suffix: "ocean.zip" gives
		// "ocean". A name shorter than four characters throws.
		return file.getName().substring(0, file.getName().length() - 4);

		}

	/**
	 * Builds the cache on first use. It clears ThemeProperties first so properties are reread
	 * along with the folders, installs the built-in themes when no folder exists, then loads each
	 * folder. A folder that fails validation is logged and left out, so one broken theme does not
	 * block the others.
	 */
	protected static synchronized Map<String, ThemePlugin> getThemePlugins()

		{

		if (themePlugins == null)
			{
			ThemeProperties.resetCache();
			// The map must be assigned before the loop because loadPlugin calls back into this
			// method; with the field still null, that call would start the build again. The
			// reentrant class lock lets the same thread enter again.
			themePlugins = new HashMap<>();

			// if there are no theme plugins installed, install built-in
			// themes
			if (getInstalledThemeFolders().isEmpty())
				{
				try
					{
					installBuiltInPlugins(false);
					}
				catch (Exception ex)
					{
					BravelixLog.logError("Failed to install built-in themes.", ex);
					}
				}

			for (File file : getInstalledThemeFolders())
				{
				try
					{
					loadPlugin(file);
					}
				catch (Exception ex)
					{
					BravelixLog.logWarning("Failed to process theme plug-in: " + file.getName()
							+ " due to: " + ex.getMessage());
					}
				}
			}

		return themePlugins;

		}

	/**
	 * Does nothing in developer mode. For each built-in theme, it writes the bundled zip from the
	 * jar into the plugin location and unpacks it next to that zip. With reinstall set, a built-in
	 * theme whose zip was deleted stays uninstalled.
	 */
	public static void installBuiltInPlugins(boolean reinstall) throws Exception

		{

		if (ExternalDevelopmentMode.isDeveloperMode())
			{
			return;
			}

		for (String theme : ThemePlugin.BUILT_IN_THEMES)
			{
			File outputFile = new File(ThemePress.getThemePluginLocation(), theme
					+ ".zip");

			// when reinstalling, only themes whose zip is still present are
			// installed again
			if (reinstall && !outputFile.exists()) continue;

			BravelixLog.log("Installing theme: " + theme);

			InputStream inputStream = ThemeResourceServlet.themeResourceFromJar(theme
					+ ".zip");
			BravelixFile.writeInputStream(inputStream, outputFile);
			unpackPlugin(outputFile);
			}

		}

	public static boolean isBuiltInTheme(String themeName)

		{

		return new BravelixList(BUILT_IN_THEMES).contains(themeName);

		}

	public static boolean isInstalled(String themeName)

		{

		// An unset name is rejected before the list is built; in normal mode the check can trigger
		// the full cache load.
		return (BravelixString.isSet(themeName) && getAvailableThemes().contains(themeName));

		}

	public static boolean isPlugin(String themeName)

		{

		return (getPlugin(themeName) != null);

		}

	/**
	 * Validation happens before insertion, so a theme that throws is never added; the key is the
	 * folder name.
	 */
	public static synchronized void loadPlugin(File theme) throws Exception

		{

		ThemePlugin candidate = new ThemePlugin(theme);
		candidate.validateThemePlugin();
		getThemePlugins().put(candidate.getThemeName(), candidate);

		}

	/*
	 * fileList is from1/to1,from2/to2,... For each from/to pair, the from
	 * file in sourceDir is renamed to the to file in targetDir.
	 */

	protected static void moveFiles(String fileList, File sourceDir, File targetDir)

		{

		// A pair without "/" fails in get(1) and is skipped by the catch. A pair such as
		// "a.css/../x" is skipped when either resolved path leaves its directory.
		for (String filenames : BravelixString.split(fileList))
			{
			try
				{
				List<String> fromTo = BravelixString.split(filenames, "/");
				File fromFile = new File(sourceDir, fromTo.get(0));
				File toFile = new File(targetDir, fromTo.get(1));
				if (isWithinDirectory(sourceDir, fromFile) && isWithinDirectory(targetDir, toFile))
					{
					fromFile.renameTo(toFile);
					}
				}
			catch (Exception e)
				{
				// do nothing, invalid file names
				}
			}

		}

	/**
	 * Builds an unvalidated instance for whatever folder the name resolves to, without consulting
	 * or updating the cache; the folder need not exist.
	 */
	public static ThemePlugin readTheme(String themeName) throws IOException

		{

		File themeFile = getThemeDirectory(themeName);
		return new ThemePlugin(themeFile);

		}

	public static synchronized void reloadThemes()

		{

		// Only drops the reference; the rescan happens lazily on the next getThemePlugins call.
		themePlugins = null;

		}

	/**
	 * Removes the cache entry under the class lock, then deletes the zip from the theme directory
	 * and the unpacked folder from the plugin location. It then clears the undo history and resets
	 * the whole cache.
	 */
	public static void removePlugin(String themeName)

		{

		synchronized (ThemePlugin.class)
			{
			getThemePlugins().remove(themeName);
			}

		// if this is a plugin, remove its zip
		File zip = getPluginThemeZipFile(themeName);
		// The boolean result is ignored, so themes that never had a zip, such as copies, are
		// removed the same way.
		zip.delete();

		// remove unpacked plugin folder
		removeUnpackedPlugin(themeName);

		// reset undo stack for this theme
		ThemeUndoStack.getUndoStack(themeName).reset();

		ThemePlugin.resetThemes();

		}

	public static void removeUnpackedPlugin(String themeName)

		{

		FileUtils.deleteDir(new File(ThemePress.getThemePluginLocation(), themeName));

		}

	public static void resetThemes()

		{

		reloadThemes();
		// After the local cache is dropped, a ThemeUpdateClusterEvent is published through
		// Confluence's event publisher with a fresh placeholder object as its source.
		ThemeUpdateClusterEvent event = new ThemeUpdateClusterEvent(new Object());
		Confluence.getEventPublisher().publish(event);

		}

	public static void removeAllThemes()

		{

		// The names are captured before the loop because each removePlugin resets the cache being
		// listed.
		List<String> themes = ThemePlugin.getAvailableThemes();
		for (String theme : themes)

			{

			ThemePlugin.removePlugin(theme);

			}

		ThemePress.resetCaches();

		}

	public static void removeBuiltInThemes()

		{

		// Removes splash and vanilla by name whether or not they are currently installed.
		for (String theme : BUILT_IN_THEMES)

			{

			ThemePlugin.removePlugin(theme);

			}

		ThemePress.resetCaches();

		}

	/**
	 * The spaces that use the theme.
	 */
	public static List<Space> spacesUsingTheme(String themeName)

		{

		// Checks every space in Confluence one by one, so the cost grows with the number of
		// spaces.
		List<Space> spaces = new ArrayList<Space>();
		for (Space space : Confluence.getAllSpaces())
			{
			if (BravelixThemeSettings.isUsingTheme(space.getKey(), themeName))
				spaces.add(space);
			}
		return spaces;

		}

	/**
	 * Extracts the zip into a sibling folder named after it without ".zip", deleting any earlier
	 * folder of that name first. It then validates the result and stamps bravelixThemeName. If
	 * validation fails, the extracted folder stays on disk and the exception propagates.
	 */
	public static void unpackPlugin(File themeZipFilePath) throws Exception

		{

		String themeName = getThemeName(themeZipFilePath);

		BravelixZipFile zip = new BravelixZipFile(themeZipFilePath, new File(themeZipFilePath.getParent(),
				themeName));

		// Remove previous plugin folder; do not delete .zip that was just
		// uploaded
		removeUnpackedPlugin(themeName);
		zip.extractAll();

		ThemePlugin candidate = new ThemePlugin(zip.getTargetDirectory());
		candidate.validateThemePlugin();
		candidate.updateProperty("bravelixThemeName", themeName);

		}

	public static void uploadThemePlugin(File pluginFile) throws Exception

		{

		// The stored file name is the upload's name without its extension plus ".zip".
		uploadThemePlugin(pluginFile, BravelixFile.nameWithoutExtension(pluginFile) + ".zip");

		}

	/**
	 * The order matters: the existing theme's cache entry, zip, folder and undo history are
	 * removed before the new file is moved into place, so the unpack starts from an empty folder.
	 */
	public static void uploadThemePlugin(File pluginFile, String filename) throws Exception

		{

		// assign theme name
		BravelixLog.logError("Not an errr: assigning theme name");
		String themeName = BravelixFile.nameWithoutExtension(filename);

		// remove old copy of theme
		BravelixLog.logError("Not an error: removing old theme plugin " + themeName);
		removePlugin(themeName);

		// determine where the theme plugin belongs
		BravelixLog.logError("Not an error: calculating theme plugin location for "
				+ filename);
		File themeFile = new File(getThemeDirectory(), filename);

		// move the theme plugin file to the correct directory
		BravelixLog.logError("Not an error: moving theme plugin to " + themeFile);
		// REPLACE_EXISTING overwrites a same-named zip, and the uploaded file no longer exists at
		// its old path afterwards.
		Files.move(pluginFile.toPath(), themeFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

		// unpack the theme
		BravelixLog.logError("Not an error: unpacking theme plugin " + themeFile);
		unpackPlugin(themeFile);

		// clear undo stack
		BravelixLog.logError("Not an error: resetting undo stack for " + themeName);
		ThemeUndoStack.getUndoStack(themeName).reset();

		}

	/**
	 * Stages a copy in the Confluence temp directory so that sprite and temp can be stripped
	 * without touching the live theme. It zips the copy, deletes the staging folder, and returns
	 * the zip in the temp directory for the caller to handle.
	 */
	public static File zipThemeContents(String themeName) throws Exception

		{

		File destination = BravelixFile.getConfluenceTempDirectoryPath(themeName);
		BravelixFile.copy(getThemeDirectory(themeName), destination);
		BravelixFile.removeFile(new File(destination, "sprite"));
		BravelixFile.removeFile(new File(destination, "temp"));
		File zipFile = BravelixFile.getConfluenceTempDirectoryPath(themeName + ".zip");
		BravelixZipFile.createZipFile(destination, zipFile);
		BravelixFile.removeFile(destination);
		return zipFile;

		}

	public File absolutePath(String filePath)

		{

		return new File(getThemeFolder(), filePath);

		}

	protected File getThemeFile(String fileName, boolean isDirectory)

		{

		File file = new File(getThemeFolder(), fileName);
		// Gives null when the entry is missing or is of the wrong kind; for example, a plain file
		// named "images" fails a directory lookup.
		return (file.exists() && (file.isDirectory() == isDirectory)) ? file : null;

		}

	protected File getThemeFolder()

		{

		return themeFolder;

		}

	protected File getThemeFontsPath()

		{

		return getThemeFile(FONTS_DIRECTORY, true);

		}

	public File getThemeImagesPath()

		{

		return getThemeFile(IMAGES_DIRECTORY, true);

		}

	protected String getThemeName()

		{

		return themeName;

		}

	protected ThemeProperties getThemeProperties()

		{

		return ThemeProperties.getThemeProperties(getThemeName());

		}

	protected File getThemePropertiesPath()

		{

		return getThemeFile(ThemePlugin.PROPERTIES_FILE, false);

		}

	protected void removeZenExtraFiles(String category, String directoryName,
			JSONObject filesJSON)

		{

		// The category key must be present in the payload; each entry needs a "filename" string.
		JSONArray files = filesJSON.getJSONArray(category);
		for (int i = 0; i < files.length(); i++)
			{
			JSONObject file = files.getJSONObject(i);
			String filename = file.getString("filename");
			File directory = new File(getThemeFolder(), directoryName);
			File target = new File(directory, filename);
			// Unlike the writer, which throws, an entry resolving outside the folder is skipped
			// silently and the rest are still removed.
			if (!isWithinDirectory(directory, target))
				{
				continue;
				}
			BravelixFile.removeFile(target);
			}

		}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The appended separator
	 * stops a sibling such as /t/css2/x from matching /t/css, and the directory itself does not
	 * count as inside it. An IOException counts as outside.
	 */
	private static boolean isWithinDirectory(File directory, File file)

		{

		try
			{
			String base = directory.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
			}
		catch (IOException e)
			{
			return false;
			}

		}

	/**
	 * Requires theme.properties to exist, since getThemePropertiesPath gives null otherwise. It
	 * rewrites the first line that starts with the property name, optional spaces and "=", or
	 * appends a new line. For example, "color = red" with value blue becomes "color=blue", while
	 * "colorDark=x" does not match "color".
	 */
	public void updateProperty(String property, String value) throws IOException

		{

		String properties = BravelixFile.readFile(getThemePropertiesPath());
		// Removing line breaks keeps the value on one line, so it cannot inject extra property
		// lines.
		value = value.replaceAll("[\\n\\r]+", "");
		String regex = "^" + Pattern.quote(property) + "\\s*=[^\\n]*";
		Matcher propertyMatcher = Pattern.compile(regex, Pattern.MULTILINE).matcher(
				properties);
		if (propertyMatcher.find())
			{
			// quoteReplacement keeps "$" and "\" in values literal instead of treating them as
			// group references.
			properties = propertyMatcher.replaceFirst(Matcher.quoteReplacement(property
					+ "=" + value));
			}
		else
			{
			properties += BravelixString.lineSeparator() + property + "="
					+ value;
			}
		BravelixFile.write(properties, getThemePropertiesPath());

		}

	/*
	 * Check for the following possible errors: missing theme.properties,
	 * duplicate theme name, missing images folder
	 */

	protected void validateThemePlugin() throws Exception

		{

		// The same hint is appended to both the missing-file and the missing-folder messages.
		String help = " Make sure you zip only the " + ThemePlugin.PROPERTIES_FILE
				+ " file and the images and fonts folders, and not the directory that contains them.";
		if (getThemePropertiesPath() == null)

			{

			BravelixLog.logWarning("Missing " + ThemePlugin.PROPERTIES_FILE
					+ " file in theme plug-in: " + getThemeName());
			throw new Exception(getThemeName() + " is missing the "
					+ ThemePlugin.PROPERTIES_FILE + " file." + help);

			}
		List<String> taken = new ArrayList<>();
		for (File themeFile : getInstalledThemeFolders())

			{

			String themeName = themeFile.getName();
			if (taken.contains(themeName)
					&& (getThemeName().equals(themeName)))

				{

				BravelixLog.logWarning("Found duplicate theme named: " + themeName);
				throw new Exception(themeName + " is already used by another theme.");

				}
			taken.add(themeName);
			}

		// Only the images folder is required; a missing fonts folder passes validation.
		if (getThemeImagesPath() == null)

			{

			BravelixLog.logWarning("Missing " + IMAGES_DIRECTORY
					+ " folder in theme plug-in: " + getThemeName());
			throw new Exception(getThemeName() + " is missing the " + IMAGES_DIRECTORY
					+ " folder." + help);

			}

		}

	/**
	 * All nine category keys must be present. CSS categories are handled before scripts, and
	 * within each, removal runs after writing, so a name listed under both create and remove ends
	 * up deleted.
	 */
	protected void writeZenExtraFiles(JSONObject filesJSON) throws IOException

		{

		writeZenExtraFiles("bravelixCustomCSS", "css", filesJSON);
		writeZenExtraFiles("bravelixCustomCSSPrintMedia", "css", filesJSON);
		writeZenExtraFiles(CSS_EXTRAS_IGNORE, "css", filesJSON);
		writeZenExtraFiles(CSS_EXTRAS_CREATE, "css", filesJSON);
		removeZenExtraFiles(CSS_EXTRAS_REMOVE, "css", filesJSON);

		writeZenExtraFiles("bravelixCustomJavaScript", "scripts", filesJSON);
		writeZenExtraFiles(JAVASCRIPT_EXTRAS_IGNORE, "scripts", filesJSON);
		writeZenExtraFiles(JAVASCRIPT_EXTRAS_CREATE, "scripts", filesJSON);
		removeZenExtraFiles(JAVASCRIPT_EXTRAS_REMOVE, "scripts", filesJSON);

		}

	/**
	 * Creates the target folder when needed and overwrites existing files. An entry that escapes
	 * the folder throws, and entries written before it stay on disk.
	 */
	protected void writeZenExtraFiles(String category, String directoryName,
			JSONObject filesJSON) throws IOException

		{

		JSONArray files = filesJSON.getJSONArray(category);
		for (int i = 0; i < files.length(); i++)
			{
			JSONObject file = files.getJSONObject(i);
			String filename = file.getString("filename");
			String contents = file.getString("contents");
			File directory = new File(getThemeFolder(), directoryName);
			File target = new File(directory, filename);
			if (!isWithinDirectory(directory, target))
				{
				throw new IOException("Invalid file name: " + filename);
				}
			BravelixFile.ensurePathExists(directory);
			BravelixFile.write(contents, target);
			}

		}

	}
