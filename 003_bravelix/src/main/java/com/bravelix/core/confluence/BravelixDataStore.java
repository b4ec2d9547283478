package com.bravelix.core.confluence;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.util.BravelixBoolean;

import java.util.Map;

/**
 * The plug-in's settings, kept in the host's settings store: each setting belongs either to the
 * global context (a null space, or a null or empty space key) or to one space, and is seen in no
 * other context.
 */
public class BravelixDataStore {

	/**
	 * The bean is looked up again on every call rather than kept, so each call gets what the
	 * container holds at that moment.
	 */
	protected static BandanaManager getBandanaManager() {
		return (BandanaManager) Confluence.component("bandanaManager");
	}

	protected static ConfluenceBandanaContext context(Space space) {
		return space == null ? ConfluenceBandanaContext.GLOBAL_CONTEXT : new ConfluenceBandanaContext(space);
	}

	/**
	 * Unlike the Space overload, an empty key also falls to the global context; any other key gets
	 * its own context, even one that names no space.
	 */
	protected static ConfluenceBandanaContext context(String spaceKey) {
		return spaceKey == null || spaceKey.isEmpty() ? ConfluenceBandanaContext.GLOBAL_CONTEXT
				: new ConfluenceBandanaContext(spaceKey);
	}

	/**
	 * Stored values come back as plain objects; any that is not a string is turned into text
	 * through toString.
	 */
	protected static String asString(Object value) {
		return value == null ? null : value.toString();
	}

	public static String getString(Space space, String key) {
		return asString(getBandanaManager().getValue(context(space), key));
	}

	public static String getString(String spaceKey, String key) {
		return asString(getBandanaManager().getValue(context(spaceKey), key));
	}

	/**
	 * The default is given only when nothing is stored under the key.
	 */
	public static String getString(Space space, String key, String defaultValue) {
		String value = getString(space, key);
		return value == null ? defaultValue : value;
	}

	/**
	 * A null value removes the setting.
	 */
	public static void setString(Space space, String key, String value) {
		getBandanaManager().setValue(context(space), key, value);
	}

	public static void setString(String spaceKey, String key, String value) {
		getBandanaManager().setValue(context(spaceKey), key, value);
	}

	public static boolean getBoolean(Space space, String key) {
		return BravelixBoolean.booleanValue(getString(space, key));
	}

	public static void setBoolean(Space space, String key, boolean value) {
		// Kept as the text "true" or "false", so getBoolean reads it back through the string form.
		setString(space, key, Boolean.toString(value));
	}

	public static void removeSetting(Space space, String key) {
		getBandanaManager().removeValue(context(space), key);
	}

	/**
	 * Every setting of the context, ordered by key.
	 */
	public static Map<String, Object> getDataStoreContents(Space space) {
		return getBandanaManager().getValues(context(space));
	}

	// Metadata, as a space export writes it: a JSON array of {"key": ..., "value": ...} objects.
	public static final String METADATA_KEY = "key";
	public static final String METADATA_VALUE = "value";

	protected static JSONObject metadataEntry(String key, Object value) {
		// Values are always written as text, so a setting stored as another type comes back from
		// an import as a string.
		return new JSONObject().put(METADATA_KEY, key).put(METADATA_VALUE, asString(value));
	}

	/** The properties stored on the page, by key. */
	public static JSONArray getPageMetadata(AbstractPage page) {
		JSONArray metadata = new JSONArray();
		// Only string properties are listed, and each value is read again through the content
		// property manager.
		for (String key : page.getProperties().getStringPropertyNames()) {
			metadata.put(metadataEntry(key, Confluence.getMetaData(page, key)));
		}
		return metadata;
	}

	/** Stores each entry as a property of the page, over any value it had. */
	public static void applyPageMetadata(JSONArray metadata, AbstractPage page) {
		for (int i = 0; i < metadata.length(); i++) {
			JSONObject entry = metadata.getJSONObject(i);
			// getString throws when an entry lacks the "key" or "value" field; entries before it
			// have already been stored by then.
			Confluence.setMetaData(page, entry.getString(METADATA_KEY), entry.getString(METADATA_VALUE));
		}
	}

	/** The space's settings, by key. */
	public static JSONArray getSpaceMetadata(Space space) {
		JSONArray metadata = new JSONArray();
		for (Map.Entry<String, Object> setting : getDataStoreContents(space).entrySet()) {
			metadata.put(metadataEntry(setting.getKey(), setting.getValue()));
		}
		return metadata;
	}

	/** Stores each entry as a setting of the space, over any value it had. */
	public static void applySpaceMetadata(JSONArray metadata, Space space) {
		for (int i = 0; i < metadata.length(); i++) {
			JSONObject entry = metadata.getJSONObject(i);
			// Each entry goes through setString, so every imported setting is stored as text
			// whatever type it had when exported.
			setString(space, entry.getString(METADATA_KEY), entry.getString(METADATA_VALUE));
		}
	}
}
