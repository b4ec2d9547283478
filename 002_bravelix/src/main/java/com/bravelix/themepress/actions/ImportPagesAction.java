/*
 * Imports architect pages from zip files uploaded in a multipart request. The request is stored
 * through ServletRequestAware and cast to the multipart wrapper. Each uploaded file is moved to a
 * fixed file name and handed to the exporter's import. Caches are reset only after every upload
 * has been processed, and validation restricts the action to Confluence administrators.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.model.ArchitectPageExporter;
import com.bravelix.themepress.util.ThemePress;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;
import com.opensymphony.webwork.interceptor.ServletRequestAware;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Upload a zip archive of architect pages and import them.
 */
public class ImportPagesAction extends ThemePressActionSupport implements ServletRequestAware {

	protected HttpServletRequest servletRequest;

	public String doDefault() {
		return SUCCESS;
	}

	@Override
	public String execute() {
		for (Iterator iterator = Collections.list(getMultiPartRequest().getFileParameterNames()).iterator(); iterator
				.hasNext();) {
			String parameterName = (String) iterator.next();
			File[] files = getMultiPartRequest().getFiles(parameterName);
			for (int i = 0; i < files.length; i++) {
				// Null slots are skipped; a non-null file is matched to its original client file
				// name by the same index.
				if (files[i] != null) {
					File importFile = files[i];
					String filename = getMultiPartRequest().getFileNames(parameterName)[i];
					BravelixLog.log("Importing architect pages from: " + importFile.getAbsolutePath());
					// The check uses the client's file name, not the file content, and the first
					// failure stops the loop with ERROR.
					if (!filename.endsWith(".zip")) {
						addActionError("Architect pages must be in a .zip file.", filename);
						return ERROR;
					}
					try {
						// Every upload is moved to the same file name, so each import reads from
						// that one location.
						File zipFile = BravelixFile.getBravelixFile("theme-press-architect-pages.zip");
						if (!importFile.renameTo(zipFile)) {
							throw new Exception("Unable to read " + filename);
						}
						ArchitectPageExporter exporter = new ArchitectPageExporter();
						exporter.importPages(zipFile);
					} catch (Exception ex) {
						// The exception's own message is shown when it has one; otherwise a
						// generic message naming the file is shown.
						addActionError(BravelixString.isSet(ex.getMessage()) ? ex.getMessage()
								: "Unable to read " + filename);
						return ERROR;
					}
				}
			}
		}
		// Reached only when no upload failed.
		ThemePress.resetCaches();
		return SUCCESS;
	}

	public MultiPartRequestWrapper getMultiPartRequest() {
		return (MultiPartRequestWrapper) getServletRequest();
	}

	public HttpServletRequest getServletRequest() {
		return this.servletRequest;
	}

	public void setServletRequest(HttpServletRequest servletRequest) {
		this.servletRequest = servletRequest;
	}

	@Override
	public void validate() {
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}

}
