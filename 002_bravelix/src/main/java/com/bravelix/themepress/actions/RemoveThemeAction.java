/*
 * Deletes a theme plugin by name. validate records a permission error for anyone who is not a
 * Confluence administrator. A failed removal turns its message into an action error and returns
 * ERROR before the caches are reset; a successful removal resets them.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.util.ThemePress;

public class RemoveThemeAction extends ThemePressActionSupport {

  public String execute() throws Exception {
    try {
      ThemePlugin.removePlugin(getThemeName());
    } catch (Exception ex) {
      addActionError(ex.getMessage());
      return ERROR;
    }
    ThemePress.resetCaches();
    return SUCCESS;
  }

  @Override
  public void validate() {
    super.validate();
    if (!Confluence.isConfluenceAdministrator()) {
      addActionError(
          getText("bravelix.config.insufficient.permissions"));
    }
  }
}
