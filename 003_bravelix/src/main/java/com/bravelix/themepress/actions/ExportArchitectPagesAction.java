/*
 * Lets a Confluence administrator export the named architect pages from the ThemePress default
 * space into a zip file, and exposes a download path for it. validate adds an action error for any
 * other user.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.themepress.model.SpaceExporter;
import com.bravelix.themepress.util.ThemePress;

import java.io.File;
import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class ExportArchitectPagesAction extends ThemePressActionSupport {
	protected List<String> titles;
	protected String downloadPath;

	public String execute() throws Exception {
		// The first argument is null here, whereas the import action passes its zip file in that
		// slot; the true flag and the name match the import action.
		SpaceExporter export = new SpaceExporter(null,
				ThemePress.getThemePressDefaultSpace(), true,
				"theme-press-architect-pages");
		export.exportPages(getTitles());
		File zipFile = export.getZipFile();
		// The prepared path gets "?contentType=application/zip" appended so the download is served
		// as a zip.
		setDownloadPath(BravelixFile.prepareDownloadPath(zipFile.getPath())
				+ "?contentType=application/zip");
		// Download access is granted to the zip itself, after its path has been recorded.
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

	@StrutsParameter
	public void setTitles(List<String> titles) {
		this.titles = titles;
	}

	@Override
	public void validate() {
		super.validate();

		if (!Confluence.isConfluenceAdministrator()) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}
}
