/*
 * Lets Confluence administrators choose a space's theme from the gallery; validate records a
 * permission error for anyone else.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.settings.BravelixThemeSettings;

public class ThemeGalleryAction extends ThemePressActionSupport {

  protected boolean useSiteTheme;

  protected boolean canEdit;

  public String execute() throws Exception {
    return SUCCESS;
  }

  public boolean isCanEdit() {
    return canEdit;
  }

  public boolean isUseSiteTheme() {
    return useSiteTheme;
  }

  public void setCanEdit(boolean canEdit) {
    this.canEdit = canEdit;
  }

  public void setUseSiteTheme(boolean useSiteTheme) {
    this.useSiteTheme = useSiteTheme;
  }

  public String useSiteTheme() throws Exception {
    // With useSiteTheme set, the space's theme setting is stored as an empty string; otherwise the
    // default theme name is stored for the space key.
    String themeSetting = isUseSiteTheme() ? ""
        : BravelixThemeSettings.getDefaultThemeName();
    BravelixThemeSettings.setTheme(getSpaceKey(), themeSetting);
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
