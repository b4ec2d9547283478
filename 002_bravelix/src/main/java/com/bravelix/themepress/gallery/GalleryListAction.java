/*
 * Serves theme gallery data as JSON in two ways. execute downloads the remote gallery list into a
 * temporary file, parses it, adds an "installed" array naming each locally available theme with
 * its version, returns the result and deletes the temporary file. fetch instead reads the local
 * gallery directory's .properties files, plus .validating files when the validating flag is set,
 * sorts them by file date in reverse and returns each file's properties as one JSON object.
 */
package com.bravelix.themepress.gallery;

import com.atlassian.confluence.json.parser.JSONArray;
import com.atlassian.confluence.json.parser.JSONObject;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.FileDateComparator;
import com.bravelix.themepress.actions.ThemePressActionSupport;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.settings.ThemeProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class GalleryListAction extends ThemePressActionSupport {

	// config stuff
	protected static final String GALLERY_SERVER = "http://gallery.themes.example";

	protected static final String GALLERY_SERVER_LIST_PATH = "/plugins/bravelix/gallery/dogallerylist.action";
	protected static final String GALLERY_SERVER_OVERRIDE_PROPERTY = "com.bravelix.gallery.server";

	// temp stuff
	protected static final String GALLERY_LIST_DIR = "gallery";

	// JSON keys
	protected static final String GALLERY_LIST_KEY = "gallery";
	protected static final String THEME_NAME_KEY = "name";
	protected static final String THEME_VERSION_KEY = "version";

	protected static final String THEME_PROPERTIES_EXTENSION = "properties";
	protected static final String THEME_VALIDATING_EXTENSION = "validating";

	protected boolean validating;

	@Override
	public String execute() throws Exception {

		File tempFile = BravelixFile.getBravelixFile("gallery.json");
		// The server comes from a text lookup under the override key; a result equal to the key
		// itself is taken as no override and the default server is used.
		String server = Confluence.getText(GALLERY_SERVER_OVERRIDE_PROPERTY);
		if (GALLERY_SERVER_OVERRIDE_PROPERTY.equals(server)) {
			server = GALLERY_SERVER;
		}

		// In developer mode a validating=true query parameter is appended to the list request.
		String url = server
				+ GALLERY_SERVER_LIST_PATH
				+ (ExternalDevelopmentMode.isDeveloperMode() ? "?validating=true"
						: "");

		// The response is written to a file and read back as UTF-8; the file is removed only after
		// the response has been built.
		BravelixFile.writeURL(url, tempFile);
		String jsonString = BravelixFile.readFileUTF8(tempFile);
		JSONObject jsonObj = new JSONObject(jsonString);

		// theme lists
		JSONArray installed = new JSONArray();
		List<String> themes = ThemePlugin.getAvailableThemes();
		for (String themeName : themes) {
			JSONObject themeJSON = new JSONObject();
			themeJSON.put(THEME_NAME_KEY, themeName);
			themeJSON.put(THEME_VERSION_KEY, ThemeProperties.getThemeProperties(
					themeName).getThemeVersion());
			installed.put(themeJSON);
		}
		// The remote list keeps its own content and gains the local themes under "installed", so a
		// client can compare the two.
		jsonObj.put("installed", installed);
		setJSONSuccess(jsonObj);
		BravelixFile.removeFile(tempFile);
		return SUCCESS;
	}

	public String fetch() throws Exception {
		List<File> foundThemes = getGalleryFiles();
		if (foundThemes.isEmpty()) {
			return jsonError("No themes were found.");
		}

		Collections.sort(foundThemes,
				Collections.reverseOrder(new FileDateComparator()));

		JSONArray gallery = new JSONArray();
		for (File aFile : foundThemes) {
			// First get file contents
			Properties props = getAsProperties(aFile);
			// Each properties file becomes one flat JSON object of its keys and values.
			JSONObject jsonObj = new JSONObject(props);
			gallery.put(jsonObj);
		}

		JSONObject results = new JSONObject();
		results.put("success", true);
		results.put(GALLERY_LIST_KEY, gallery);

		setJSONSuccess(results);
		return "success";
	}

	/**
	 * A file that cannot be read is logged and yields whatever loaded before the failure, possibly
	 * nothing, so fetch still adds an object for it.
	 */
	protected Properties getAsProperties(File aFile) {
		Properties props = new Properties();
		FileInputStream in = null;
		try {
			in = new FileInputStream(aFile.getAbsolutePath());
			props.load(in);
		} catch (Exception e) {
			BravelixLog.logError("Can't open a stream on gallery properties!", e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ioe) {
				BravelixLog.logError("Failed to close gallery properties input stream", ioe);
			}
		}
		return props;
	}

	protected List<File> getGalleryFiles() {
		List<File> found = new ArrayList<File>();
		File homeDir = BravelixFile.getBravelixFile(GALLERY_LIST_DIR);
		// include validating files too when requested
		if (homeDir.exists() && homeDir.isDirectory()) {
			// A missing gallery directory leaves the list empty, which fetch reports as an error;
			// the listed array is wrapped in a fixed-size list that can still be sorted.
			found = Arrays.asList(homeDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// Matches on extension alone; validating files pass only when
					// setValidating(true) was called.
					return THEME_PROPERTIES_EXTENSION.equals(BravelixFile
							.fileExtension(name))
							|| (isValidating() && THEME_VALIDATING_EXTENSION
									.equals(BravelixFile.fileExtension(name)));
				}
			}));

		}
		return found;
	}

	public boolean isValidating() {
		return validating;
	}

	public void setValidating(boolean validating) {
		this.validating = validating;
	}
}
