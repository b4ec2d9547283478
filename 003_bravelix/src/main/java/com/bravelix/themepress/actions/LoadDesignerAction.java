/*
 * Backs the theme designer view: execute does nothing, and the view reads the theme properties for
 * the key request parameter. They are loaded lazily through getThemeProperties.
 */
package com.bravelix.themepress.actions;

import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.settings.ThemeProperties;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class LoadDesignerAction extends ThemePressActionSupport {
	protected ThemeProperties themeProperties;
	protected String key;

	public String execute() throws Exception {
		return SUCCESS;
	}

	public String getThemeNameFromProperties() {
		return getThemeProperties().getThemeName();
	}

	public ThemeProperties getThemeProperties() {
		// Loaded on first use and then reused, so a key set after that first call does not reload
		// them.
		if (themeProperties == null) {
			setThemeProperties(BravelixThemeSettings
					.getThemeProperties(getKey()));
		}
		return themeProperties;
	}

	public String getKey() {
		return key;
	}

	protected void setThemeProperties(ThemeProperties themeProperties) {
		this.themeProperties = themeProperties;
	}

	@StrutsParameter
	public void setKey(String key) {
		this.key = key;
	}
}
