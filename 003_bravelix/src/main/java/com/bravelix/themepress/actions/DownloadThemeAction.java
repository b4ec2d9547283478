/*
 * Packs a theme into a zip file through ThemePlugin.zipThemeContents and offers it for download.
 * execute accepts only GET, sets a download path with an application/zip content type, and opens
 * the zip to the user. validate adds an error unless the user has access to the named theme, so
 * the theme name must be set before either step.
 */
package com.bravelix.themepress.actions;

import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.themepress.designer.ThemePluginAccess;
import com.bravelix.themepress.settings.ThemePlugin;

import java.io.File;

public class DownloadThemeAction extends ThemePressActionSupport {
	protected String downloadPath;

	@PermittedMethods( { HttpMethod.GET })
	public String execute() throws Exception {
		File zipFile = ThemePlugin.zipThemeContents(getThemeName());
		setDownloadPath(BravelixFile.prepareDownloadPath(zipFile.getPath())
			+ "?contentType=application/zip");
		BravelixFile.allowUserToDownload(zipFile);
		return SUCCESS;
	}

	@Override
	public void validate() {
		super.validate();
		if (!ThemePluginAccess.hasThemeAccess(getThemeName())) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}
}
