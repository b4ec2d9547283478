/*
 * Handles a POST that removes the built-in Theme Press themes and replies with JSON. The reply is
 * a success flag, or an HTML error message when the removal throws. validate also rejects users
 * who are not Confluence administrators.
 */
package com.bravelix.themepress.actions;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.themepress.settings.ThemePlugin;

@AdminOnly
public class AdminUninstallDefaultsAction extends ThemePressActionSupport {

	@PermittedMethods({HttpMethod.POST})
	@Override
	public String execute() throws Exception {
		try {
			// Any exception from the removal is logged and turned into the JSON error, so the
			// caller always gets a JSON reply rather than an exception.
			ThemePlugin.removeBuiltInThemes();
		} catch (Exception exception) {
			BravelixLog.logError("Could not remove themes.", exception);
			return setJSONError("<p>" + exception.getMessage() + 
			 		"</p><p>Please open a ticket at " +
			 		"<a href='http://support-desk.example'>" +
			 		"http://support-desk.example</a> if you need further " +
			 		"support.</p>");
		}
		
		// Return success.
		JSONObject json = new JSONObject();
		// The success flag is stored as the string "true", the same form the setup action uses.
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
