/*
 * Runs the first-time Theme Press setup for a Confluence administrator as a single POST that
 * returns JSON. Three steps run in order: the default settings are created inside the injected
 * transaction template, then the built-in plugins are installed, then the demo spaces are
 * imported. A failure in the first step stops everything before plugins are installed. A failure
 * in the demo import returns an error after the plugins are already in place.
 */
package com.bravelix.themepress.actions;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.settings.ThemePlugin;

@AdminOnly
public class AdminSetupDefaultsAction extends ThemePressActionSupport { 	
	/**
	 * Set through setTransactionTemplate, and it must be present before execute runs because both
	 * setup steps take it as their argument.
	 */
	protected TransactionTemplate transactionTemplate;

	@PermittedMethods({HttpMethod.POST})
	@Override
	public String execute() throws Exception {
		try {
			BravelixThemeSettings.setupDefaults(getTransactionTemplate());
		} catch (Exception exception) {
			BravelixLog.logError("Could not complete Theme Press configuration.",
					exception);
			// The exception message is wrapped in HTML paragraphs, and that markup is the error
			// text the JSON reply carries.
			return setJSONError("<p>" + exception.getMessage() + 
			 		"</p><p>Please open a ticket at " +
			 		"<a href='http://support-desk.example'>" +
			 		"http://support-desk.example</a> if you need further " +
			 		"support.</p>");
		}
		// This step runs only after the defaults succeeded. It sits outside any try block, so an
		// exception from it propagates out of execute without the JSON error reply.
		ThemePlugin.installBuiltInPlugins(false);
		try {
			BravelixThemeSettings.setupDemoSpaces(getTransactionTemplate());
		} catch (Exception exception) {
			BravelixLog.logError("Could not import Demo Space.", exception);
			return setJSONError("<p>" + exception.getMessage() +
			 		"</p><p>Please open a ticket at " +
			 		"<a href='http://support-desk.example'>http://support-desk.example</a> " +
			 		"if you need further support.</p>");
		}
		
		// Return success.
		JSONObject json = new JSONObject();
		// The success flag is stored as the string "true", not a JSON boolean, so clients must
		// compare it as text.
		json.put("success", "true");
		setJSONResult(json);
		return SUCCESS;
	}

	public TransactionTemplate getTransactionTemplate() {
		return transactionTemplate;
	}

	public void setTransactionTemplate(TransactionTemplate aTransactionTemplate) {
		transactionTemplate = aTransactionTemplate;
	}
	
	/**
	 * Besides the admin-only annotation, this adds an action error for any user who is not a
	 * Confluence administrator.
	 */
	@Override
	public void validate() {
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}
}
