/*
 * Exports the chosen page titles into a zip file through the architect page exporter. It then
 * records a download path for that file and allows the current user to download it. Validation
 * adds an error for anyone who is not a Confluence administrator.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.themepress.model.ArchitectPageExporter;

import java.io.File;
import java.util.List;

/**
 * Export selected pages as a zip archive, and make a link available to download the archive
 */
public class ExportPagesAction extends ThemePressActionSupport {
	protected List<String> titles;
	protected String downloadPath;

	@Override
	public String execute() throws Exception {
		ArchitectPageExporter exporter = new ArchitectPageExporter();
		File zipFile = exporter.exportPages(getTitles());
		// The zip content type is appended as a query parameter to the prepared download path.
		setDownloadPath(BravelixFile.prepareDownloadPath(zipFile.getPath()) + "?contentType=application/zip");
		BravelixFile.allowUserToDownload(zipFile);
		return SUCCESS;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public List<String> getTitles() {
		return titles;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public void setTitles(List<String> titles) {
		this.titles = titles;
	}

	@Override
	public void validate() {
		super.validate();
		// Non-administrators get a localized permission error added as an action error.
		if (!Confluence.isConfluenceAdministrator()) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}

}
