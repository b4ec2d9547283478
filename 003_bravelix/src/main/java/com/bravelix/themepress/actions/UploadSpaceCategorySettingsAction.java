/*
 * Reads uploaded space category settings files, by POST only and for Confluence administrators.
 * Each uploaded file part is passed to SpaceCategorySettings.uploadSettings, and its client
 * filename is set as the result, so with several files the last one wins. The first file that
 * fails is logged and turned into an action error, using the exception message or a fallback that
 * names the file. The request then ends with ERROR, and files before it have already been passed
 * on.
 */
package com.bravelix.themepress.actions;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.settings.SpaceCategorySettings;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;

import org.apache.struts2.dispatcher.multipart.UploadedFile;

/**
 * Upload a settings file.
 */
@AdminOnly
public class UploadSpaceCategorySettingsAction extends ThemePressActionSupport {

	@SuppressWarnings("unchecked")
	@PermittedMethods(HttpMethod.POST)
	@Override
	public String execute() throws Exception {
		Enumeration<String> fileNames = getMultiPartRequest().getFileParameterNames();
		for (String filesField : Collections.list(fileNames)) {
			UploadedFile[] uploadedFiles = getMultiPartRequest().getFiles(filesField);
			// Null entries and parts that are not files are skipped instead of failing the upload.
			for (int i = 0; i < uploadedFiles.length; i++) {
				if (uploadedFiles[i] == null) {
					continue;
				}
				UploadedFile uploadedFile = uploadedFiles[i];
				if (!uploadedFile.isFile()) {
					continue;
				}
				File file = (File) uploadedFile.getContent();
				String filename = getMultiPartRequest().getFileNames(filesField)[i];
				BravelixLog.log("Uploading: " + file.getAbsolutePath());
				try {
					SpaceCategorySettings.uploadSettings(file);
					setResult(filename);
				} catch (Exception ex) {
					BravelixLog.logError("Unable to read settings in " + filename, ex);
					String text = BravelixString.isSet(ex.getMessage()) ? ex.getMessage() : "Unable to read " + filename;
					addActionError(text);
					return ERROR;
				}
			}
		}
		return SUCCESS;
	}

	@Override
	public void validate() {
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}

}
