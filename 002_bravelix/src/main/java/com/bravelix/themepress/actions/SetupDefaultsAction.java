/*
 * Runs the theme settings' default setup. A failure adds the exception message as an action error,
 * followed by a second error pointing to support, and returns ERROR.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.bravelix.themepress.settings.BravelixThemeSettings;

public class SetupDefaultsAction extends ConfluenceActionSupport {

  public String execute() throws Exception {
    try {
      BravelixThemeSettings.setupDefaults();
    }

    catch (Exception e) {
      addActionError(e.getMessage(), new Object[] { e });
      addActionError(
          "Please open a ticket at <a href='http://helpdesk.example'>http://helpdesk.example</a> if you need further support.");
      return ERROR;
    }

    return SUCCESS;
  }
}
