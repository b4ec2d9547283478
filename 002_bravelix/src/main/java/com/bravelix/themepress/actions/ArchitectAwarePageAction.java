/*
 * Abstract base that adds an architectPageTitle request parameter, with its getter and setter, to
 * the Theme Press action support.
 */
package com.bravelix.themepress.actions;

public abstract class ArchitectAwarePageAction extends ThemePressActionSupport {
	
	protected String architectPageTitle;
	
	public String getArchitectPageTitle() {
		return architectPageTitle;
	}
	
	public void setArchitectPageTitle(String aArchitectPageTitle) {
		architectPageTitle = aArchitectPageTitle;
	}
	
}
