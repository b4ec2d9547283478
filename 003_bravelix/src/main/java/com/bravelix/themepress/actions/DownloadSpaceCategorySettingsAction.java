/*
 * Lets a site administrator download the space category settings as JSON. execute, which accepts
 * only GET, reads the settings file and writes its text to a fixed-name file in the Confluence
 * temp directory. It then builds a download path with an application/json content type and opens
 * that file to the user. validate adds an error for anyone who is not a Confluence administrator.
 */
package com.bravelix.themepress.actions;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.themepress.settings.SpaceCategorySettings;

import java.io.File;

@AdminOnly
public class DownloadSpaceCategorySettingsAction extends ThemePressActionSupport {
	protected String downloadPath;

	@Override
	@PermittedMethods( { HttpMethod.GET })
	public String execute() throws Exception {
		File dataFile = BravelixFile.getConfluenceTempDirectoryPath("space-category-settings.json");
		String settings = BravelixFile.readFile(SpaceCategorySettings
			.getSpaceCategorySettingsFile());
		BravelixFile.write(settings, dataFile);
		setDownloadPath(BravelixFile.prepareDownloadPath(dataFile.getPath())
			+ "?contentType=application/json");
		BravelixFile.allowUserToDownload(dataFile);
		return SUCCESS;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	@Override
	public void validate() {
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}
}
