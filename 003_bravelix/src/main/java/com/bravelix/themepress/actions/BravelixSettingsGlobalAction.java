/*
 * Serves the global settings screen on GET only. execute always returns INPUT, and validate adds a
 * permission error for any user who is not a Confluence administrator.
 */
package com.bravelix.themepress.actions;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;

@AdminOnly
public class BravelixSettingsGlobalAction extends BravelixActionSupport {
	@PermittedMethods({HttpMethod.GET})
	@Override
	public String execute() throws Exception {
		return INPUT;
	}
	
	@Override
	public void validate() {
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}	
}
