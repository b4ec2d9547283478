/*
 * Exposes a GET-only pagesUsingLayout entry point that returns SUCCESS without doing any work of
 * its own.
 */
package com.bravelix.themepress.actions;

import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;

public class ArchitectPageAuditAction extends ThemePressActionSupport {
	@PermittedMethods({HttpMethod.GET})
	public String pagesUsingLayout() throws Exception {
		return SUCCESS;
	}
}
