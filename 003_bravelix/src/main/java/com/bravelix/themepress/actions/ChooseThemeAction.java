/*
 * Sets which theme a space or the site uses, steered by the useSiteTheme request flag. validate
 * requires a site administrator when the flag is true and Architect-tab access to the space
 * otherwise. In both cases the user also needs access to the named theme. setSiteTheme answers in
 * JSON, and setTheme returns SUCCESS.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.themepress.designer.ThemeDesignerAccess;
import com.bravelix.themepress.designer.ThemePluginAccess;
import com.bravelix.themepress.settings.BravelixThemeSettings;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class ChooseThemeAction extends ThemePressActionSupport {
	protected String useSiteTheme;
	protected boolean canEdit;

	@Override
	public String execute() throws Exception {
		return SUCCESS;
	}

	public String getUseSiteTheme() {
		return useSiteTheme;
	}

	public boolean isCanEdit() {
		return canEdit;
	}

	/**
	 * The request sends this flag as a string, so it is converted through BravelixBoolean.
	 */
	protected boolean isUseSiteTheme() {
		return BravelixBoolean.booleanValue(useSiteTheme);
	}

	@StrutsParameter
	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	public String setSiteTheme() {
		// With useSiteTheme true, the space setting becomes the empty string; otherwise it becomes
		// the default theme name from BravelixThemeSettings.
		String themeSetting = (isUseSiteTheme()) ? ("")
			: (BravelixThemeSettings.getDefaultThemeName());
		BravelixThemeSettings.setTheme(getSpaceKey(), themeSetting);
		return jsonSuccess();
	}

	public String setTheme() throws Exception {
		// A true flag passes a null space key, and a false flag passes the current space's key.
		BravelixThemeSettings.setTheme((isUseSiteTheme()) ? (null) : (getSpaceKey()),
			getThemeName());
		return SUCCESS;
	}

	@StrutsParameter
	public void setUseSiteTheme(String useSiteTheme) {
		this.useSiteTheme = useSiteTheme;
	}

	@Override
	public void validate() {
		super.validate();
		boolean allowed = true;
		if (isUseSiteTheme()) {
			allowed = allowed && Confluence.isConfluenceAdministrator();
		} else {
			allowed = allowed && ThemeDesignerAccess.hasArchitectTabAccess(getSpaceKey());
		}
		allowed = allowed && ThemePluginAccess.hasThemeAccess(getThemeName());
		if (!allowed) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}
}
