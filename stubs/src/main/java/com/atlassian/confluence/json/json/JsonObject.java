/* Stand-in for the Confluence host: a JSON object built property by property, kept by the org.json library. */
package com.atlassian.confluence.json.json;

import java.util.Date;

public class JsonObject {

	protected final org.json.JSONObject json = new org.json.JSONObject();

	/** A date goes out as its time in milliseconds; a JsonArray as a JSON array. */
	public JsonObject setProperty(String name, Object value) {
		json.put(name, value instanceof JsonArray ? ((JsonArray) value).json
				: value instanceof JsonObject ? ((JsonObject) value).json
				: value instanceof Date ? ((Date) value).getTime() : value == null ? org.json.JSONObject.NULL : value);
		return this;
	}

	public String serialize() {
		return json.toString();
	}
}
