/*
 * Returns a JSON list of icon library attachment names to signed-in users; validate rejects
 * anonymous users.
 */
package com.bravelix.themepress.actions;

import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.icons.IconLibrary;

public class LibraryIconsAction extends ThemePressActionSupport {
	@Override
	public void validate() {
		if (Confluence.isAnonymousUser()) {
			addActionError("Disabled for anonymous users.");
		}
	}

	public String execute() throws Exception {
		try {
			JSONObject json = new JSONObject();
			json.put("success", true);
			json.put("names", IconLibrary.getIconLibraryAttachmentNames());
			// The reply carries "success" true and the names under "names".
			return setJSONSuccess(json);
		} catch (Exception ex) {
			// Any failure becomes a JSON error carrying the exception message.
			return setJSONError(ex.getMessage());
		}
	}
}
