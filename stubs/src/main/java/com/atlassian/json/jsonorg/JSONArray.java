/* Stand-in for the Confluence host: a JSON array, kept by the org.json library. */
package com.atlassian.json.jsonorg;

public class JSONArray {

	protected final org.json.JSONArray json;

	public JSONArray() {
		this(new org.json.JSONArray());
	}

	/** Parses the JSON text; org.json.JSONException (unchecked) when it is not an array. */
	public JSONArray(String source) {
		this(new org.json.JSONArray(source));
	}

	protected JSONArray(org.json.JSONArray json) {
		this.json = json;
	}

	public JSONArray put(Object value) {
		json.put(JSONObject.unwrap(value));
		return this;
	}

	public int length() {
		return json.length();
	}

	public String getString(int index) {
		return json.get(index).toString();
	}

	public JSONObject getJSONObject(int index) {
		return new JSONObject(json.getJSONObject(index));
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
