/*
 * Reverses the setup by removing the demo space, then the default space, then the built-in themes,
 * and answers with a JSON success flag. Each step has its own catch that logs the failure and
 * returns an HTML JSON error, so a failure leaves the later steps undone while removals already
 * made stay in place. validate lets only Confluence administrators through.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.json.parser.JSONObject;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.settings.ThemePlugin;

public class AdminUninstallDefaultsAction extends ThemePressActionSupport {

	@Override
	public String execute() throws Exception {
		try {
			BravelixThemeSettings.removeDemoSpace();
		} catch(Exception ex) {
			BravelixLog.logError("Could not remove Theme Press Demo Space.", ex);
			return setJSONError("<p>" + ex.getMessage() + "</p>" + "<p>Please open a ticket at <a href='http://support.example'>http://support.example</a> if you need further support.</p>");
		}

		try {
			BravelixThemeSettings.removeDefaultSpace();
		} catch(Exception ex) { 
			BravelixLog.logError("Could not remove Theme Press Default Space.", ex);
			return setJSONError("<p>" + ex.getMessage() + "</p>" + "<p>Please open a ticket at <a href='http://support.example'>http://support.example</a> if you need further support.</p>");
		}

		try {
			ThemePlugin.removeBuiltInThemes();
		} catch(Exception ex) { 
			BravelixLog.logError("Could not remove themes.", ex);
			return setJSONError("<p>" + ex.getMessage() + "</p>" + "<p>Please open a ticket at <a href='http://support.example'>http://support.example</a> if you need further support.</p>");
		}
		
		JSONObject json = new JSONObject();
		// As in setup, success is the string "true" rather than a boolean.
		json.put("success", "true");
		setJSONResult(json);

		return SUCCESS;
	}
	
	@Override
	public void validate() {
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}

}
