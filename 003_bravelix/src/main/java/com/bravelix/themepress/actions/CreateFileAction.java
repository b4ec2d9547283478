/*
 * Creates an empty UTF-8 theme file, making its parent directories first. It then adds the name
 * without its extension to the theme's space-separated file-name list and saves the list with
 * ThemePlugin.apply. Any failure becomes a JSON error.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.themepress.settings.ThemePlugin;

public class CreateFileAction extends AbstractThemeFileAction {

	@Override
	public String execute() {
		try {
			BravelixFile.ensurePathExists(getThemeFile().getParent());
			BravelixFile.writeFileUTF8("", getThemeFile());
			BravelixList filenames = new BravelixList(getFileNames());
			filenames.add(getFilenameWithoutExtension());
			ThemePlugin.apply(getThemeName(), getFileNamesProperty(), filenames.join(" "));
		} catch (Exception ex) {
			return jsonError(ex);
		}
		return jsonSuccess();
	}
}
