/*
 * Admin-only action that installs theme plug-ins from uploaded files. Each non-null file is passed
 * with its client-side name to ThemePlugin.uploadThemePlugin. The file name without its extension
 * then becomes the result. The first failure turns into an action error and returns "error" at
 * once. Caches are reset only after every file in every parameter has been processed without an
 * exception. validate adds a permissions error for non-administrators.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.util.ThemePress;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;
import com.opensymphony.webwork.interceptor.ServletRequestAware;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

public class UploadThemeAction extends ThemePressActionSupport implements
	ServletRequestAware {

    protected HttpServletRequest servletRequest;

    public String execute() throws Exception {
	Collection<String> parameters = null;
	parameters = Collections.list(getMultiPartRequest()
		.getFileParameterNames());
	for (String parameter : parameters) {
	    File[] files = getMultiPartRequest().getFiles(parameter);
	    for (int i = 0; i < files.length; i++) {
		if (files[i] == null) {
		    continue;
		}
		File pluginFile = files[i];
		String filename = getMultiPartRequest().getFileNames(
			parameter)[i];
		BravelixLog.log("Uploading: " + pluginFile.getAbsolutePath());
		if (!filename.endsWith(".zip")) {
		    addActionError("Theme plug-ins must be .zip files.",
			    new Object[] { filename });
		}
		try {
		    ThemePlugin.uploadThemePlugin(pluginFile, filename);
		    // Derives the theme name from the client-side file name, e.g. "dark.zip" gives "dark";
		    // with several uploads the last name wins.
		    String themeName = BravelixFile.nameWithoutExtension(filename);
		    setResult(themeName);
		} catch (Exception ex) {
		    String errorMessage;
		    if (BravelixString.isSet(ex.getMessage())) {
			errorMessage = ex.getMessage();
		    } else {
			errorMessage = "Unable to read " + filename;
		    }
		    addActionError(errorMessage);
		    return "error";
		}
	    }
	}
	// Runs once for the whole request rather than once per file.
	ThemePress.resetCaches();
	return "success";
    }

    public MultiPartRequestWrapper getMultiPartRequest() {
	return (MultiPartRequestWrapper) getServletRequest();
    }

    public HttpServletRequest getServletRequest() {
	return servletRequest;
    }

    public void setServletRequest(HttpServletRequest request) {
	servletRequest = request;
    }

    @Override
    public void validate() {
	super.validate();
	// Adds a localized error rather than throwing.
	if (!Confluence.isConfluenceAdministrator()) {
	    addActionError(getText("bravelix.config.insufficient.permissions"));
	}
    }
}
