/*
 * Exports the current space to a zip file, with or without permissions, for Confluence
 * administrators only, and exposes a download path for it. The export name joins the space key
 * with a timestamp in the user's time zone. validate adds an action error for any user who is not
 * an administrator.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixDate;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.themepress.model.SpaceExporter;

import java.io.File;
import java.util.Date;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class ExportSpaceAction extends ThemePressActionSupport {
	protected String downloadPath;
	/**
	 * Defaults to false when the request does not set it, so permissions are left out unless asked
	 * for.
	 */
	boolean includePermissions;

	public String execute() throws Exception {
		SpaceExporter spaceExporter = new SpaceExporter(null, getSpace(),
				shouldIncludePermissions(), getExportSpaceName());
		spaceExporter.exportSpace();
		File zipFile = spaceExporter.getZipFile();
		setDownloadPath(BravelixFile.prepareDownloadPath(zipFile.getPath())
				+ "?contentType=application/zip");
		BravelixFile.allowUserToDownload(zipFile);
		return SUCCESS;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	protected String getExportSpaceName() {
		// The pattern "yyyyMMdd-HHmmss" gives names like KEY-space-export- followed by eight date
		// digits, a hyphen and six time digits, which differ by the second.
		return getSpaceKey()
				+ "-space-export-"
				+ BravelixDate.formatDateTime(new Date(),
						Confluence.getUserTimeZone(), "yyyyMMdd-HHmmss", true);
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	@StrutsParameter
	public void setIncludePermissions(boolean includePermissions) {
		this.includePermissions = includePermissions;
	}

	public boolean shouldIncludePermissions() {
		return includePermissions;
	}

	@Override
	public void validate() {
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			// Errors added in validate are reported instead of running execute.
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}
}
