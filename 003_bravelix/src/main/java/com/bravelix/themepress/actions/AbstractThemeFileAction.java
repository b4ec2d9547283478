/*
 * Handles one of a theme's custom CSS or JavaScript files, named by request parameters. The file
 * extension decides the theme property that lists the files, the editor mode and the subfolder.
 * Theme properties are loaded once per action and then cached, and validation rejects users
 * without access to the theme.
 */
package com.bravelix.themepress.actions;

import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.designer.ThemePluginAccess;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.settings.ThemeProperties;

import java.io.File;
import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class AbstractThemeFileAction extends ThemePressActionSupport {

	protected String filename;
	protected String fileContents;
	protected String fileExtension;
	protected ThemeProperties themeProperties;

	@Override
	public String jsonSuccess() {
		JSONObject json = new JSONObject();
		json.put("success", true);
		json.put("filename", getFilename());
		json.put("fileExtension", getFileExtension());
		setJSONSuccess(json);
		return SUCCESS;
	}

	public String getFileContents() {
		return fileContents;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	/**
	 * Reads the theme property for the current file type and splits its value into file names.
	 */
	public List<String> getFileNames() throws Exception {
		return BravelixString.split(getThemeProperty(getFileNamesProperty()));
	}

	public String getFileNamesProperty() {
		return isCSS() ? "bravelixCustomCSS"
				: "bravelixCustomJavaScript";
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
		return ThemePlugin.getThemeResourceFile(getThemeName(),
				getThemeFilename());
	}

	/**
	 * For extension css and filename main this yields css, the separator and main.css; a filename
	 * that already ends in .css is left as it is, and any other extension goes under scripts.
	 */
	protected String getThemeFilename() {
		String themeFilename = (isCSS() ? "css"
				: "scripts")
				+ BravelixFile.separator() + getFilename();

		if (!themeFilename.endsWith("." + getFileExtension())) {
			themeFilename += "." + getFileExtension();
		}

		return themeFilename;
	}

	protected ThemeProperties getThemeProperties() {
		// Loaded lazily, so repeated property lookups within this action reuse the same
		// ThemeProperties instance.
		if (themeProperties == null) {
			themeProperties = ThemeProperties.getThemeProperties(getThemeName());
		}
		return themeProperties;
	}

	protected String getThemeProperty(String key) {
		return getThemeProperties().get(key);
	}

	/**
	 * Any extension other than exactly css, including null, selects the JavaScript branch.
	 */
	public boolean isCSS() {
		return "css".equals(getFileExtension());
	}

	@StrutsParameter
	public void setFileContents(String fileContents) {
		this.fileContents = fileContents;
	}

	@StrutsParameter
	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	@StrutsParameter
	public void setFilename(String filename) {
		this.filename = filename;
	}

	@Override
	public void validate() {
		super.validate();
		if (!ThemePluginAccess.hasThemeAccess(getThemeName())) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}

}
