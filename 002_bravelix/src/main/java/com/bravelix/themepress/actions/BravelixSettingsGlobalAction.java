/*
 * Shows the global settings input page: execute always returns INPUT, and validate adds an error
 * for anyone who is not a Confluence administrator.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.bravelix.core.confluence.Confluence;

public class BravelixSettingsGlobalAction extends ConfluenceActionSupport {
	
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
