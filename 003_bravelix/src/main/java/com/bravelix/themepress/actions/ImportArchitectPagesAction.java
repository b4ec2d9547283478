/*
 * Imports architect pages into the ThemePress default space from uploaded zip files, for
 * administrators only. Every upload in every file parameter is moved to one fixed zip path and
 * imported in turn. The first non-zip name or failed import stops the loop with ERROR. ThemePress
 * caches are reset only when the loop finishes.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.model.SpaceExporter;
import com.bravelix.themepress.util.ThemePress;
import com.google.common.io.Files;

import java.io.File;
import java.util.Collections;

import org.apache.struts2.dispatcher.multipart.UploadedFile;

public class ImportArchitectPagesAction extends ThemePressActionSupport {
	public String doDefault() {
		return SUCCESS;
	}

	public String execute() {
		for (String parameterName : Collections.list(getMultiPartRequest()
				.getFileParameterNames())) {
			UploadedFile[] files = getMultiPartRequest()
					.getFiles(parameterName);
			// The same index i reads getFileNames, so each name lines up with its file.
			for (int i = 0; i < files.length; i++) {
				if (files[i] != null && files[i].isFile()) {
					UploadedFile uploadedFile = files[i];
					File importFile = (File) uploadedFile.getContent();
					String filename = getMultiPartRequest().getFileNames(
							parameterName)[i];
					BravelixLog.log("Importing architect pages from: "
							+ importFile.getAbsolutePath());

					// The test uses the client's file name and is case-sensitive, so "pages.ZIP"
					// is rejected.
					if (filename.endsWith(".zip")) {
						try {
							File zipFile = BravelixFile
									.getBravelixFile("theme-press-architect-pages.zip");
							// Each upload is moved to the same fixed name, replacing the previous
							// one before it is imported.
							Files.move(importFile, zipFile);
							SpaceExporter export = new SpaceExporter(zipFile,
									ThemePress.getThemePressDefaultSpace(),
									true, "theme-press-architect-pages");
							export.importSpace(true);
						} catch (Exception ex) {
							// The exception message is shown when it is not empty; otherwise
							// "Unable to read <filename>" is shown.
							addActionError(BravelixString.isSet(ex.getMessage()) ? ex
									.getMessage() : "Unable to read "
									+ filename);
							return ERROR;
						}
					} else {
						addActionError(
								"Architect pages must be in a .zip file.",
								filename);
						return ERROR;
					}
				}
			}
		}
		// Reached only when no file failed, including when nothing was uploaded.
		ThemePress.resetCaches();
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
