/*
 * Chooses which theme a space uses, or whether it follows the site theme, through two entry
 * methods driven by the useSiteTheme flag. validate lets only Confluence administrators run any of
 * them.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.settings.BravelixThemeSettings;

public class ChooseThemeAction extends ThemePressActionSupport {
	protected boolean useSiteTheme;
	protected boolean canEdit;
	
	@Override
	public String execute() throws Exception {
		return SUCCESS;
	}
	
	public boolean isCanEdit() {
		return canEdit;
	}

	public boolean isUseSiteTheme() {
		return useSiteTheme;
	}
	
	public void setCanEdit(boolean aCanEdit) {
		canEdit = aCanEdit;
	}
	
	public String setTheme() throws Exception {
		// When useSiteTheme is true, null is passed in place of this space's key.
		BravelixThemeSettings.setTheme(isUseSiteTheme() ? null : getSpaceKey(), getThemeName());
		return SUCCESS;
	}
	
	public void setUseSiteTheme(boolean aUseSiteTheme) {
		useSiteTheme = aUseSiteTheme;
	}
	
	/**
	 * Clear the space's theme so it follows the site theme, or set it to the default theme
	 **/
	public String useSiteTheme() throws Exception {
		// When following the site theme, an empty string rather than null is stored for the space;
		// otherwise the space gets the default theme name.
		String themeSetting = isUseSiteTheme() ? "" : BravelixThemeSettings.getDefaultThemeName();
		BravelixThemeSettings.setTheme(getSpaceKey(), themeSetting);
		return SUCCESS;
	}
	
	@Override
	public void validate() {
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}
	
}
