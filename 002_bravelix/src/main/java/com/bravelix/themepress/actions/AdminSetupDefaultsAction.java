/*
 * Runs admin setup in three steps: default settings, built-in theme plugins, then the demo space,
 * and answers with a JSON success flag or a JSON error. A failure in the settings step or the demo
 * space step is logged and returned as an HTML error message, and it stops every later step. The
 * plugin install between them has no catch of its own. validate lets only Confluence
 * administrators through.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.json.parser.JSONObject;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.settings.ThemePlugin;

/**
 * Sets up the Theme Press defaults, built-in plugins and the demo space.
 */
public class AdminSetupDefaultsAction extends ThemePressActionSupport {
	
	@Override
	public String execute() throws Exception {
		// Defaults run first, so when they fail neither the plugins nor the demo space are
		// touched.
		try {
			BravelixThemeSettings.setupDefaults();
		} catch(Exception ex) { 
			BravelixLog.logError("Could not complete Theme Press configuration.", ex);
			return setJSONError("<p>" + ex.getMessage() + "</p>" + "<p>Please open a ticket at <a href='http://support.example'>http://support.example</a> if you need further support.</p>");
		}
		
		// do not replace plugins that are already installed
		ThemePlugin.installBuiltInPlugins(false);
		
		// import the demo space as well
		try {
			BravelixThemeSettings.setupDemoSpace();
		} catch(Exception ex) {
			BravelixLog.logError("Could not import Demo Space.", ex);
			return setJSONError("<p>" + ex.getMessage() + "</p>" + "<p>Please open a ticket at <a href='http://support.example'>http://support.example</a> if you need further support.</p>");
		}
		
		JSONObject json = new JSONObject();
		// Success is sent as the string "true", not as a JSON boolean.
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
