/*
 * Moves uploaded multipart files into the theme and registers each one in the theme's file list.
 * Each uploaded file part is checked for the expected extension and for an existing theme file of
 * the same name, then renamed into place. Its name without extension is appended to the
 * space-separated list stored under getFileNamesProperty(), and the theme caches are reset. The
 * first failure returns a JSON error at once, and files handled before it stay in place.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.util.ThemePress;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;

import org.apache.struts2.dispatcher.multipart.UploadedFile;

/**
 * Upload a file to the theme
 */
@SuppressWarnings("unchecked")
public class UploadFileAction extends AbstractThemeFileAction {

	@Override
	public String execute() {
		Enumeration<String> fileNames = getMultiPartRequest().getFileParameterNames();
		for (String filesField : Collections.list(fileNames)) {
			UploadedFile[] uploadedFiles = getMultiPartRequest().getFiles(filesField);
			for (int i = 0; i < uploadedFiles.length; i++) {
				if (uploadedFiles[i] == null) {
					continue;
				}
				UploadedFile uploadedFile = uploadedFiles[i];
				if (!uploadedFile.isFile()) {
					continue;
				}
				File file = (File) uploadedFile.getContent();
				setFilename(baseName(getMultiPartRequest().getFileNames(filesField)[i]));
				BravelixLog.log("Uploading: " + file.getAbsolutePath());
				// The check is case-sensitive: with extension css, a file named style.CSS is
				// rejected.
				if (!getFilename().endsWith("." + getFileExtension())) {
					return jsonError("Wrong file type. Must be ." + getFileExtension());
				}
				if (getThemeFile().exists()) {
					return jsonError("File already exists in theme.");
				}
				try {
					File realFile = getThemeFile();
					BravelixFile.ensurePathExists(realFile.getParent());
					if (!file.renameTo(realFile)) {
						return jsonError("Unable to upload " + getFilename());
					}
					BravelixList list = new BravelixList(getFileNames());
					list.add(getFilenameWithoutExtension());
					ThemePlugin.apply(getThemeName(), getFileNamesProperty(), list.join(" "));
					ThemePress.resetCaches();
				} catch (Exception ex) {
					String error = BravelixString.isSet(ex.getMessage()) ? ex.getMessage() : "Unable to upload " + getFilename();
					return jsonError(error);
				}
			}
		}
		return jsonSuccess();
	}

	/**
	 * Strips any client-side directory part at either kind of separator. Example: for
	 * C:\img\logo.png, lastIndexOf gives 6 for the last backslash, so substring(7) yields
	 * logo.png. With no separator the maximum is -1 and the whole name is returned.
	 */
	private static String baseName(String filename) {
		if (filename == null) {
			return null;
		}
		int separator = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		return filename.substring(separator + 1);
	}

}
