package com.bravelix.themepress.actions;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;

@AnonymousSiteAccess
public class ConfluenceMobileBypassAction extends BravelixActionSupport {	
	@PermittedMethods({HttpMethod.GET})
	@Override
	@AnonymousSiteAccess
	public String execute() throws Exception {
		return SUCCESS;
	}

	public String getDestination() {
		String baseUrl = Confluence.getBaseUrl();
		// Reuses the incoming query string unchanged, e.g. "pageId=42" gives baseUrl +
		// "/pages/viewpage.action?pageId=42".
		return baseUrl + "/pages/viewpage.action?" + getActiveRequest().getQueryString();
	}
}
