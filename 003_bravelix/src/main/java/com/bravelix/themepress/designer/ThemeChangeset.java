/*
 * Holds a pair of strings for the old and new theme values, and converts the pair to and from a
 * JSONObject under the keys oldValues and newValues. The values are kept as strings; nothing here
 * parses them.
 */
package com.bravelix.themepress.designer;

import com.atlassian.json.jsonorg.JSONObject;

public class ThemeChangeset {
	// ------------------------------------------------------- CLASS CONSTANTS

	protected static final String NEW_VALUES_KEY = "newValues";

	protected static final String OLD_VALUES_KEY = "oldValues";

	// ------------------------------------------------------- MEMBER VARIABLES

	protected String oldValues;

	protected String newValues;

	// ------------------------------------------------------- CONSTRUCTORS

	public ThemeChangeset(String oldValuesJSON, String newValuesJSON) {
		oldValues = oldValuesJSON;
		newValues = newValuesJSON;
	}

	public ThemeChangeset(JSONObject json) {
		// Both keys are read with getString, so the incoming object is expected to contain each of
		// them.
		oldValues = json.getString(OLD_VALUES_KEY);
		newValues = json.getString(NEW_VALUES_KEY);
	}

	// ------------------------------------------------------- ACCESSORS

	public String getNewValues() {
		return newValues;
	}

	public String getOldValues() {
		return oldValues;
	}

	/**
	 * The output uses the same two keys that the JSONObject constructor reads, so toJSON followed
	 * by that constructor gives back the same pair.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put(NEW_VALUES_KEY, getNewValues());
		json.put(OLD_VALUES_KEY, getOldValues());
		return json;
	}
}
