/*
 * Backs the theme designer view for the theme chosen by key. Theme properties are loaded lazily
 * from that key on first use and kept for the rest of the request. Those properties supply the
 * theme name used for image size lookups.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.util.BravelixSize2D;
import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.settings.ThemeProperties;

/**
 * Action to load the theme designer. Themes are referenced by theme key.
 */
public class LoadDesignerAction extends ThemePressActionSupport {

	protected ThemeProperties themeProperties;
	protected String key;

	@Override
	public String execute() throws Exception {
		return SUCCESS;
	}

	public String getThemeNameFromProperties() {
		return getThemeProperties().getThemeName();
	}

	public ThemeProperties getThemeProperties() {
		// Loaded once per action instance, so later calls reuse the same properties object.
		if (themeProperties == null) {
			setThemeProperties(BravelixThemeSettings.getThemeProperties(getKey()));
		}
		return themeProperties;
	}

	public String getKey() {
		return key;
	}

	public BravelixSize2D getImageSize(String imageFileName) {
		// Sizes are resolved against the theme named in the loaded properties, not against the
		// action's own theme name.
		return getImageSize(imageFileName, getThemeNameFromProperties());
	}

	protected void setThemeProperties(ThemeProperties themeProperties) {
		this.themeProperties = themeProperties;
	}

	public void setKey(String key) {
		this.key = key;
	}

}
