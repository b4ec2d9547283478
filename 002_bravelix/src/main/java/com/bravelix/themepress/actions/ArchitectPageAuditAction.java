/*
 * pagesUsingLayout only returns SUCCESS and does no work of its own.
 */
package com.bravelix.themepress.actions;

public class ArchitectPageAuditAction extends ThemePressActionSupport {
	
	public String pagesUsingLayout() throws Exception {
		return SUCCESS;
	}
	
	
}
