package com.bravelix.themepress.actions;

import com.atlassian.confluence.json.parser.JSONException;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.util.ThemePress;

public class RemoveFileAction extends AbstractThemeFileAction {

  /**
   * The file is deleted first, then its name is dropped from the space-separated file list
   * property, then caches are reset. Any failure ends as a JSON error, so a deleted file can stay
   * listed if the property update fails.
   */
  public String execute() throws JSONException {

    try {

      // Remove the file
      BravelixFile.removeFile(getThemeFile());

      // Get the list of editable files
      BravelixList files = new BravelixList(getFileNames());

      // Remove file from list
      files.remove(getFilename());

      // Update property values
      ThemePlugin.apply(getThemeName(), getFileNamesProperty(), files.join(" "));

      // Reset the caches
      ThemePress.resetCaches();

      return jsonSuccess();

    }

    catch (Exception ex) {
      return jsonError(ex);
    }

  }
}
