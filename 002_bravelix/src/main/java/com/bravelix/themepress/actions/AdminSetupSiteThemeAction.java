/*
 * Makes the Theme Press base theme the site-wide theme; users who are not administrators get ERROR
 * from a permission-manager check inside execute rather than in validate.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.bravelix.core.confluence.Confluence;

/**
 * Sets the Theme Press theme as the site theme.
 */
public class AdminSetupSiteThemeAction extends ConfluenceActionSupport {
		
	@Override
	public String execute() throws Exception {
		if (!permissionManager.isConfluenceAdministrator(getAuthenticatedUser())) {
			return ERROR;
		}
		Confluence.setSiteThemeKey("com.bravelix.themepress:theme-base");
		return SUCCESS;
	}
	
}
