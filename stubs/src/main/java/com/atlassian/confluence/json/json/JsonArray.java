/* Stand-in for the Confluence host: a JSON array of JsonObjects, kept by the org.json library. */
package com.atlassian.confluence.json.json;

public class JsonArray {

	protected final org.json.JSONArray json = new org.json.JSONArray();

	public JsonArray add(JsonObject value) {
		json.put(value.json);
		return this;
	}
}
