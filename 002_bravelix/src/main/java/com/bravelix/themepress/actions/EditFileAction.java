/*
 * Loads a theme file's text as UTF-8 into the action for editing, and resets the theme development
 * timeout on each load.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.util.BravelixFile;
import com.bravelix.themepress.designer.ThemeDevelopmentTimeout;

import java.io.File;
import java.io.IOException;

public class EditFileAction extends AbstractThemeFileAction {

    @Override
    public String execute() throws IOException {
        File themeFile = getThemeFile();
        if (!themeFile.exists()) {
            addActionError("File not found: " + themeFile.getAbsolutePath());
        }
        setFileContents(BravelixFile.readFileUTF8(themeFile));
        ThemeDevelopmentTimeout.resetTimeout();
        return "success";
    }
}
