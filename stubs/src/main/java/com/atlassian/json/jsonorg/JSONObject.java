/* Stand-in for the Confluence host: a JSON object, kept by the org.json library. */
package com.atlassian.json.jsonorg;

import java.util.Iterator;

public class JSONObject {

	protected final org.json.JSONObject json;

	public JSONObject() {
		this(new org.json.JSONObject());
	}

	/** Parses the JSON text; org.json.JSONException (unchecked) when it is not an object. */
	public JSONObject(String source) {
		this(new org.json.JSONObject(source));
	}

	protected JSONObject(org.json.JSONObject json) {
		this.json = json;
	}

	/** Any value org.json takes, or a JSONObject or JSONArray of this package; null removes the key. */
	public JSONObject put(String key, Object value) {
		json.put(key, unwrap(value));
		return this;
	}

	public boolean has(String key) {
		return json.has(key);
	}

	/** The value; objects and arrays come as this package's types. */
	public Object get(String key) {
		return wrap(json.get(key));
	}

	/** The value as text, whatever its type. */
	public String getString(String key) {
		return json.get(key).toString();
	}

	public boolean getBoolean(String key) {
		return json.getBoolean(key);
	}

	public JSONObject getJSONObject(String key) {
		return new JSONObject(json.getJSONObject(key));
	}

	public JSONArray getJSONArray(String key) {
		return new JSONArray(json.getJSONArray(key));
	}

	public Iterator<String> keys() {
		return json.keys();
	}

	@Override
	public String toString() {
		return json.toString();
	}

	static Object unwrap(Object value) {
		if (value instanceof JSONObject) {
			return ((JSONObject) value).json;
		}
		return value instanceof JSONArray ? ((JSONArray) value).json : value;
	}

	static Object wrap(Object value) {
		if (value instanceof org.json.JSONObject) {
			return new JSONObject((org.json.JSONObject) value);
		}
		return value instanceof org.json.JSONArray ? new JSONArray((org.json.JSONArray) value) : value;
	}
}
