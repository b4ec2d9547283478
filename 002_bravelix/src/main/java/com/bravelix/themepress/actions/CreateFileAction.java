/*
 * Creates an empty theme file, creating its folder first, then adds the name without its extension
 * to the theme's file-list property and applies that list. It answers with JSON success, or with a
 * JSON error built from any exception along the way.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.json.parser.JSONException;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.themepress.settings.ThemePlugin;

public class CreateFileAction extends AbstractThemeFileAction {
	
	@Override
	public String execute() throws JSONException {
		try {
			BravelixFile.ensurePathExists(getThemeFile().getParent());
			BravelixFile.writeFileUTF8("", getThemeFile());
			
			BravelixList filenames = new BravelixList(getFileNames());
			filenames.add(getFilenameWithoutExtension());
			ThemePlugin.apply(this.getThemeName(), this.getFileNamesProperty(), filenames.join(" "));
			
			return jsonSuccess();
		} catch(Exception ex) {
			return jsonError(ex);
		}
	}
	
}
