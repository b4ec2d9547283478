/*
 * Deletes a theme file, stores the theme's file-name list without that name, then resets the
 * ThemePress caches and answers with JSON success.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.util.ThemePress;

public class RemoveFileAction
	extends AbstractThemeFileAction {

	public String execute() {
		try {
			BravelixFile.removeFile(getThemeFile());
			BravelixList<String> files = new BravelixList<String>(getFileNames());
			files.remove(getFilename());
			// The remaining names are saved back as one space-separated string under the theme's
			// file-names property.
			ThemePlugin.apply(
				getThemeName(), getFileNamesProperty(), files.join(" "));
			ThemePress.resetCaches();
			return this.jsonSuccess();
		}
		catch (Exception e) {
			// Any exception skips every later step, so a failed deletion leaves the stored list
			// unchanged.
			return jsonError(e);
		}
	}
}
