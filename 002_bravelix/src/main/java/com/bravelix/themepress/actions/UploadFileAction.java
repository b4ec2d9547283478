/*
 * Takes files from a multipart request and adds each one to the current theme, then lists its name
 * in the theme's file-name property. Each non-null upload is checked for the required extension
 * and for a clash with an existing theme file. It is then moved into place, its name is appended
 * to the list, and the caches are reset. The first failure returns a JSON error at once, so
 * earlier files stay uploaded and later ones are not processed. The injected request must be a
 * MultiPartRequestWrapper before execute runs.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.json.parser.JSONException;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.util.ThemePress;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;
import com.opensymphony.webwork.interceptor.ServletRequestAware;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

public class UploadFileAction extends AbstractThemeFileAction implements
	ServletRequestAware {

    protected HttpServletRequest servletRequest;

    public String execute() throws JSONException {
	Collection<String> parameters = Collections.list(getMultiPartRequest()
		.getFileParameterNames());
	for (String parameter : parameters) {
	    File[] files = getMultiPartRequest().getFiles(parameter);
	    for (int i = 0; i < files.length; i++) {
		if (files[i] == null) {
		    continue;
		}
		File file = files[i];
		// Only the last path segment of the client-supplied name is kept, so "dir/style.css"
		// becomes "style.css"; it is set before the checks below, which read it through
		// getFilename.
		setFilename(new File(
			getMultiPartRequest().getFileNames(parameter)[i])
			.getName());
		BravelixLog.log("Uploading: " + file.getAbsolutePath());

		// The match is case-sensitive: with extension "css", "style.CSS" is rejected.
		if (!getFilename().endsWith("." + getFileExtension())) {
		    return jsonError("Wrong file type. Must be ."
			    + getFileExtension());
		}
		if (getThemeFile().exists()) {
		    return jsonError("File already exists in theme.");
		}
		try {
		    File destinationFile = getThemeFile();
		    BravelixFile.ensurePathExists(destinationFile.getParent());
		    // No copy option is passed, so Files.move fails if the target appeared after the
		    // exists check; the exception is caught below.
		    Files.move(file.toPath(), destinationFile.toPath());

		    // A new list is built from the current names, and the new base name is appended before
		    // the list is saved space-separated, e.g. "a b" plus "c" becomes "a b c".
		    BravelixList<String> filenames = new BravelixList<String>(
			    getFileNames());
		    filenames.add(getFilenameWithoutExtension());
		    ThemePlugin.apply(getThemeName(), getFileNamesProperty(),
			    filenames.join(" "));
		    ThemePress.resetCaches();
		} catch (Exception ex) {
		    String message;
		    // Falls back to a generic message when the exception carries none.
		    if (BravelixString.isSet(ex.getMessage())) {
			message = ex.getMessage();
		    } else {
			message = "Unable to upload " + getFilename();
		    }
		    return jsonError(message);
		}
	    }
	}
	return jsonSuccess();
    }

    public MultiPartRequestWrapper getMultiPartRequest() {
	// Throws ClassCastException if the injected request is not a multipart wrapper.
	return (MultiPartRequestWrapper) getServletRequest();
    }

    public HttpServletRequest getServletRequest() {
	return servletRequest;
    }

    public void setServletRequest(HttpServletRequest request) {
	servletRequest = request;
    }

}
