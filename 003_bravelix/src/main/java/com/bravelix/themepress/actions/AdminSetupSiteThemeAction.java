/*
 * Handles a POST that sets the Confluence site-wide theme key to
 * com.bravelix.themepress:theme-base and always reports SUCCESS; only the admin-only annotation
 * guards it.
 */
package com.bravelix.themepress.actions;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;

@AdminOnly
public class AdminSetupSiteThemeAction extends BravelixActionSupport {

	@PermittedMethods({HttpMethod.POST})
	@Override
	public String execute() throws Exception {
		Confluence.setSiteThemeKey("com.bravelix.themepress:theme-base");
		return SUCCESS;
	}
}
