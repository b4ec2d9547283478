/*
 * Only shows the uninstall input page for a space: execute always returns INPUT, and validate adds
 * an error for anyone who is not a Confluence administrator.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.bravelix.core.confluence.Confluence;

public class AdminUninstallAction extends AbstractSpaceAction {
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
