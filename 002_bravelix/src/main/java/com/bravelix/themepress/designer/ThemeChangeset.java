/*
 * Holds one undo step as two JSON strings, the theme values before and after a change, and
 * converts it to and from a JSON object under two fixed keys so ThemeUndoStack can save and reload
 * it.
 */
package com.bravelix.themepress.designer;

import com.atlassian.confluence.json.parser.JSONException;
import com.atlassian.confluence.json.parser.JSONObject;

public class ThemeChangeset {

	protected String oldValues;
	protected String newValues;

	protected static final String OLD_VALUES_KEY = "oldValues";
	protected static final String NEW_VALUES_KEY = "newValues";

	public ThemeChangeset(JSONObject jsonObject) {
		try {
			oldValues = jsonObject.getString(OLD_VALUES_KEY);
			newValues = jsonObject.getString(NEW_VALUES_KEY);
		} catch (JSONException je) {
			je.printStackTrace();
		}
	}

	public ThemeChangeset(String oldJSON, String newJSON) {
		oldValues = oldJSON;
		newValues = newJSON;
	}

	public String getNewValues() {
		return newValues;
	}

	public String getOldValues() {
		return oldValues;
	}

	public JSONObject toJSON() {
		JSONObject object = new JSONObject();
		try {
			object.put(NEW_VALUES_KEY, getNewValues());
			object.put(OLD_VALUES_KEY, getOldValues());
		} catch (JSONException je) {
			je.printStackTrace();
		}
		return object;
	}
}
