/*
 * Overwrites an existing theme file with the submitted contents in UTF-8, resets the caches and
 * answers in JSON.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.json.parser.JSONException;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.themepress.util.ThemePress;

public class SaveFileAction extends AbstractThemeFileAction {

  public String execute() throws JSONException {

    try {
      // Only existing files are written. A missing file yields a JSON error carrying its absolute
      // path, and any exception also becomes a JSON error.
      if (!getThemeFile().exists())
        return jsonError("File not found: "
            + getThemeFile().getAbsolutePath());

      BravelixFile.writeFileUTF8(getFileContents(), getThemeFile());

      ThemePress.resetCaches();

      return jsonSuccess();

    }

    catch (Exception ex) {
      return jsonError(ex);
    }

  }
}
