/*
 * Base for actions that work on one custom CSS or JavaScript file of a theme, chosen by the
 * filename and fileExtension request parameters. The extension drives every choice: "css" selects
 * the css folder, the css editor mode and the custom CSS name-list property, and any other value
 * selects scripts and the JavaScript counterparts. getThemeFile resolves the file under the
 * theme's resources and throws when the resolved path is not inside that folder. Theme properties
 * are loaded once per action and kept in a field, and validate lets only Confluence administrators
 * through.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.json.parser.JSONException;
import com.atlassian.confluence.json.parser.JSONObject;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.settings.ThemeProperties;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

public class AbstractThemeFileAction extends ThemePressActionSupport {
	protected String filename;
	protected String fileContents;
	protected String fileExtension;
	protected ThemeProperties themeProperties;
	
	/**
	 * Reports the file name and extension back, so the client can tell which file the call
	 * handled.
	 */
	@Override
	public String jsonSuccess() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("success", true);
		json.put("filename", getFilename());
		json.put("fileExtension", getFileExtension());
		setJSONSuccess(json);
		return "success";
	}
	
	public String getFileContents() {
		return this.fileContents;
	}
	
	public String getFileExtension() {
		return this.fileExtension;
	}
	
	/**
	 * Reads the theme property that lists the custom files and splits it into names;
	 * CreateFileAction adds to this list and writes it back joined by spaces.
	 */
	public List<String> getFileNames() throws Exception {
		return BravelixString.split(getThemeProperty(getFileNamesProperty()));
	}
	
	public String getFileNamesProperty() {
		return isCSS() ? "bravelixCustomCSS" : "bravelixCustomJavaScript";
	}
	
	public String getFilename() {
		return filename;
	}
	
	public String getFilenameWithoutExtension() {
		return BravelixFile.nameWithoutExtension(getFilename());
	}
	
	public String getMode() {
		return isCSS() ? "css" : "javascript";
	}
	
	protected File getThemeFile() {
		File themeFile = ThemePlugin.getThemeResourceFile(this.getThemeName(), getThemeFilename());
		File folder = ThemePlugin.getThemeResourceFile(this.getThemeName(), isCSS() ? "css" : "scripts");
		if (!isWithinFolder(themeFile, folder)) {
			throw new IllegalArgumentException("Invalid file name: " + getFilename());
		}
		return themeFile;
	}

	private static boolean isWithinFolder(File aFile, File aFolder) {
		Path folderPath = aFolder.toPath().toAbsolutePath().normalize();
		Path filePath = aFile.toPath().toAbsolutePath().normalize();
		return !filePath.equals(folderPath) && filePath.startsWith(folderPath);
	}

	protected String getThemeFilename() {
		String filename = isCSS() ? "css" : "scripts";
		filename += BravelixFile.separator() + this.getFilename();
		if(!filename.endsWith("." + getFileExtension())) {
			filename += "." + getFileExtension();
		}
		return filename;
	}
	
	protected ThemeProperties getThemeProperties() {
		// Loaded on first use and reused for every later property read during this action.
		if (this.themeProperties == null) {
			this.themeProperties = ThemeProperties.getThemeProperties(getThemeName());
		}
		return this.themeProperties;	
	}
	
	protected String getThemeProperty(String aKey) {
		return getThemeProperties().get(aKey);
	}

	public boolean isCSS() {
		return "css".equals(getFileExtension());
	}

	public void setFileContents(String aFileContents) {
		fileContents = aFileContents;
	}

	public void setFileExtension(String aFileExtension) {
		fileExtension = aFileExtension;
	}

	public void setFilename(String aFilename) {
		filename = aFilename;
	}

	@Override
	public void validate() {
		super.validate();
		if(!Confluence.isConfluenceAdministrator()) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}

}
