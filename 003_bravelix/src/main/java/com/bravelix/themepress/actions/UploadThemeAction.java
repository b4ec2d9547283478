/*
 * Handles a POST carrying one or more theme plug-in archives. Each uploaded file under every file
 * parameter of the multipart request is checked for a .zip name and for the caller's access, then
 * handed to ThemePlugin for installation. The theme caches are reset once, after the loop
 * finishes. validate adds a permission error up front when the caller lacks theme tab access.
 */
package com.bravelix.themepress.actions;

import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.designer.ThemeDesignerAccess;
import com.bravelix.themepress.designer.ThemePluginAccess;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.util.ThemePress;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.struts2.dispatcher.multipart.UploadedFile;

public class UploadThemeAction extends ThemePressActionSupport {

	@SuppressWarnings("unchecked")
	@PermittedMethods(HttpMethod.POST)
	@Override
	public String execute() throws Exception {
		List<String> requestParameterNames =
			Collections.list(this.getMultiPartRequest().getFileParameterNames());
		for (String requestParameter : requestParameterNames) {
			UploadedFile[] files = this.getMultiPartRequest().getFiles(
				requestParameter);
			// The index i is used both in files and in getFileNames(requestParameter), so the two
			// arrays must list the same uploads in the same order.
			for (int i = 0; i < files.length; i++) {
				if (files[i] == null) {
					continue;
				}
				UploadedFile uploadedFile = files[i];
				if (!uploadedFile.isFile()) {
					continue;
				}
				File pluginFile = (File) uploadedFile.getContent();
				String filename =
					this.getMultiPartRequest().getFileNames(requestParameter)[i];
				BravelixLog.log("Uploading: " + pluginFile.getAbsolutePath());
				// The suffix check is case-sensitive, so "Theme.ZIP" is rejected. Returning here
				// stops the whole request, and any files earlier in the loop stay installed.
				if (!filename.endsWith(".zip")) {
					this.addActionError("Theme plug-ins must be .zip files.",
						filename);
					return ERROR;
				}
				try {
					String themeName =
						BravelixFile.nameWithoutExtension(filename);
					// Replacing an installed theme needs access to that theme. Adding a theme that
					// is not yet installed needs theme tab access.
					if ((ThemePlugin.isInstalled(themeName) && !ThemePluginAccess.hasThemeAccess(themeName))
						|| (!ThemePlugin.isInstalled(themeName) && !ThemeDesignerAccess.hasThemeTabAccess())) {
						this.addActionError(this.getText("bravelix.config.insufficient.permissions"));
					}
					else {
						ThemePlugin.uploadThemePlugin(pluginFile, filename);
						this.setResult(themeName);
					}
				}
				catch (Exception ex) {
					BravelixLog.logError(
						"Failed to upload theme plugin " + filename,
						ex);
					// Falls back to a generic message naming the file when the exception carries
					// no message.
					this.addActionError(BravelixString.isSet(ex.getMessage()) ? ex.getMessage() : "Unable to read " + filename);
					return ERROR;
				}
			}
		}
		// Reached only when no file returned ERROR.
		ThemePress.resetCaches();
		return SUCCESS;
	}

	@Override
	public void validate() {
		super.validate();
		if (!ThemeDesignerAccess.hasThemeTabAccess()) {
			this.addActionError(this.getText("bravelix.config.insufficient.permissions"));
		}
	}
}
