/*
 * Returns JSON holding success set to true and src, the default icon URL for the current space's
 * theme. An exception yields a JSON error carrying its message.
 */
package com.bravelix.themepress.actions;

import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.themepress.icons.IconLibrary;
import com.bravelix.themepress.settings.BravelixThemeSettings;

public class DefaultLibraryIconAction extends ThemePressActionSupport {

	@Override
	public String execute() throws Exception {
		try {
			JSONObject json = new JSONObject();
			json.put("success", true);
			json.put("src", IconLibrary.defaultIconUrl
				(BravelixThemeSettings.getThemeName(spaceKey)))
			;
			return setJSONSuccess(json);
		} catch (Exception ex) {
			return setJSONError(ex.getMessage());
		}
	}
}
