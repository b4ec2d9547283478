/*
 * Overwrites an existing theme file with the posted contents as UTF-8 and answers with JSON
 * success or error.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.util.BravelixFile;
import com.bravelix.themepress.util.ThemePress;

@SuppressWarnings({ "serial" })
public class SaveFileAction extends AbstractThemeFileAction {

	// ============================================================
	// Actions

	public String execute() {
		try {
			if (!getThemeFile().exists()) {
				return jsonError("File not found: "
						+ getThemeFile().getAbsolutePath());
			}
			BravelixFile.writeFileUTF8(getFileContents(), getThemeFile());
			// Reached only after a successful write; a thrown write skips this and goes to the
			// JSON error below.
			ThemePress.resetCaches();
			return jsonSuccess();
		} catch (Exception ex) {
			return jsonError(ex);
		}
	}

}
