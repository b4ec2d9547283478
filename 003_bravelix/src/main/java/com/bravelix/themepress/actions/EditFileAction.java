/*
 * Loads a theme file's contents as UTF-8 text for editing and resets the theme development timeout
 * each time it runs.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.util.BravelixFile;
import com.bravelix.themepress.designer.ThemeDevelopmentTimeout;

import java.io.File;
import java.io.IOException;

public class EditFileAction extends AbstractThemeFileAction {

	public EditFileAction() {
	}

	@Override
	public String execute() throws IOException {
		File themeFile = getThemeFile();
		if (!themeFile.exists()) {
			addActionError("File not found: " + themeFile.getAbsolutePath());
		}
		setFileContents(BravelixFile.readFileUTF8(themeFile));
		ThemeDevelopmentTimeout.resetTimeout();
		return SUCCESS;
	}
}
