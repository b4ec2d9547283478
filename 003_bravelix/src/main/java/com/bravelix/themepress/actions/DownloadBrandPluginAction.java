/*
 * Zips a named brand's theme contents and exposes a download path for the result, once validate
 * has confirmed the caller's theme access to that brand.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.themepress.designer.ThemePluginAccess;
import com.bravelix.themepress.settings.ThemePlugin;

import java.io.File;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class DownloadBrandPluginAction extends ConfluenceActionSupport {

	protected String brandName;
	protected String downloadPath;

	public String getBrandName() {
		return brandName;
	}

	/**
	 * Only this setter is a StrutsParameter, so request parameters can set brandName but not
	 * downloadPath.
	 */
	@StrutsParameter
	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	/**
	 * Zip the brand contents and make the zip file downloadable.
	 */
	@Override
	public String execute() throws Exception {
		File zipFile = ThemePlugin.zipThemeContents(getBrandName());
		// Appends the content type as a query, so a prepared path P becomes
		// P?contentType=application/zip.
		setDownloadPath(BravelixFile.prepareDownloadPath(zipFile.getPath()) + "?contentType=application/zip");
		BravelixFile.allowUserToDownload(zipFile);
		return SUCCESS;
	}

	@Override
	public void validate() {
		super.validate();
		// An action error here normally stops the Struts workflow before execute runs.
		if (!ThemePluginAccess.hasThemeAccess(getBrandName())) {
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
