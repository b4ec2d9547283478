package com.bravelix.themepress.migrator.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.themepress.migrator.Migrator;

import java.io.File;

@SuppressWarnings("serial")
public class DownloadMigrationAuditAction extends BravelixActionSupport {

	/**
	 * Download link for the audit zip, read by the result view.
	 */
	protected String downloadPath;

	@Override
	public String execute() throws Exception {
		// Zips the migration audit into a file, which is then offered for download.
		File zipFile = Migrator.zipMigrationAudit();

		// Create a download link with the filename and content type
		setDownloadPath(BravelixFile.prepareDownloadPath(zipFile.getPath())
				+ "?contentType=application/zip");

		// Allow the user to access the zip while in the tmp directory
		BravelixFile.allowUserToDownload(zipFile);

		return SUCCESS_KEY;
	}

	@Override
	public void validate() {
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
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
