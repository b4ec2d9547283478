/*
 * Keeps a per-theme linear undo/redo history of ThemeChangeset entries, cached in a static map by
 * theme name and saved to a theme-named JSON file in the Bravelix home area. The list loads lazily
 * from that file on first use, where a marker object records which entry is current; every add,
 * undo and redo rewrites the whole file and restarts the developer-mode timeout. Undo applies the
 * current entry's old values and steps back, redo applies the next entry's new values and steps
 * forward, and a null current means everything has been undone.
 */
package com.bravelix.themepress.designer;

import com.atlassian.confluence.json.parser.JSONArray;
import com.atlassian.confluence.json.parser.JSONException;
import com.atlassian.confluence.json.parser.JSONObject;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.settings.ThemePlugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ThemeUndoStack {

	protected BravelixList changesets;
	protected String themeName;
	protected ThemeChangeset current;
	/**
	 * One stack per theme name, created on first request and kept for the life of the class.
	 */
	protected static Map themes;
	protected File cacheFile;

	/**
	 * Marker objects written into the saved array: CURRENT directly follows the current entry and
	 * END closes the list; on load neither becomes an entry.
	 */
	protected static final String END_MARKER = ">>>> END <<<<";
	protected static final String CURRENT_MARKER = ">>>> CURRENT <<<<";

	protected static Map<String, ThemeUndoStack> getThemes() {
		if (themes == null) {
			themes = new HashMap<String, ThemeUndoStack>();
		}
		return themes;
	}

	public static ThemeUndoStack getUndoStack(String themeName) {
		ThemeUndoStack theme = getThemes().get(themeName);
		if (theme == null) {
			theme = new ThemeUndoStack(themeName);
			getThemes().put(themeName, theme);
		}
		return theme;
	}

	protected ThemeUndoStack(String name) {
		themeName = name;
	}
	
	public JSONObject getJSONObject(String key, String value) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(key, value);
		return json; 
	}
	
	public ThemeChangeset addChange(String key, String oldValue, String newValue) throws JSONException {
		return addChange(
		getJSONObject(key, BravelixString.trimToString(oldValue)).toString(),
		getJSONObject(key, BravelixString.trimToString(newValue)).toString());
	}

	public ThemeChangeset addChange(String oldJSON, String newJSON) {
		
		if (getChangesets() != null) {
			// Delete any changes after the current value
			getChangesets().removeAll(getChangesets().objectsAfter(getCurrent()));
		}
		ThemeChangeset changeset = new ThemeChangeset(oldJSON, newJSON);
		getChangesets().add(changeset);
		setCurrent((ThemeChangeset) getChangesets().last());
		saveChangeSet();
		return changeset;
	}

	protected void saveChangeSet() {
		try {
			StringBuilder sb = new StringBuilder();
			// Each entry is followed by a comma and line break, a CURRENT marker object goes right
			// after the current entry, and the END marker comes last so the array needs no
			// trailing comma; with [A, B] and current A the file holds A, CURRENT, B, END.
			sb.append("[");
			Iterator i = getChangesets().iterator();
			while (i.hasNext()) {
				ThemeChangeset changeset = (ThemeChangeset) i.next();
				sb.append(changeset.toJSON().toString());
				sb.append(",");
				sb.append(BravelixString.lineSeparator());

				if (changeset.equals(getCurrent())) {
					JSONObject object = new JSONObject();
					object.put(CURRENT_MARKER, CURRENT_MARKER);
					sb.append(object.toString());
					sb.append(",");
					sb.append(BravelixString.lineSeparator());
				}
			}
			JSONObject object = new JSONObject();
			object.put(END_MARKER, END_MARKER);
			sb.append(object.toString());
			sb.append("]");
			BravelixFile.write(sb.toString(), getCacheFile());
			// Every save counts as developer activity and restarts the developer-mode timeout.
			ThemeDevelopmentTimeout.resetTimeout();
		} catch (JSONException je) {
			je.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	public String getThemeName() {
		return themeName;
	}

	protected BravelixList getChangesets() {

		if (changesets == null) {
			// The field is set before reading so the nested getChangesets call for the CURRENT
			// marker returns this list under construction instead of reloading.
			changesets = new BravelixList<ThemeChangeset>();
			try {
				String content = BravelixFile.readFile(getCacheFile());
				JSONArray jsonArray = new JSONArray(
						BravelixString.isSet(content) ? content : "[]");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					if (object.has(CURRENT_MARKER)) {
						// The marker points at the entry read just before it, the last one added
						// so far.
						setCurrent((ThemeChangeset) getChangesets().last());
					} else if (!object.has(END_MARKER)) {
						changesets.add(new ThemeChangeset(object));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return changesets;
	}

	protected ThemeChangeset getCurrent() {
		return current;
	}

	protected File getCacheFile() {
		if (cacheFile == null) {
			cacheFile = BravelixFile.getBravelixFile(getThemeName()
					+ "-undostack.json");
		}
		return cacheFile;
	}

	public boolean hasRedo() {
		return nextRedo() != null;
	}

	public boolean hasUndo() {
		return getCurrent() != null;
	}

	public ThemeChangeset nextRedo() {
		// With nothing current, after undoing everything or on an empty history, the first entry
		// is the next redo; otherwise it is the entry after current.
		return (ThemeChangeset) (getCurrent() == null ? getChangesets().first()
				: getChangesets().after(getCurrent()));
	}

	public ThemeChangeset nextUndo() {
		return hasUndo() ? getCurrent() : null;
	}

	protected void setCurrent(ThemeChangeset change) {
		current = change;
	}

	public void redo() throws IOException, JSONException {
		if (!hasRedo()) {
			return;
		}
		ThemeChangeset change = nextRedo();
		ThemePlugin.apply(getThemeName(), change.getNewValues());
		setCurrent(change);
		saveChangeSet();
	}
	
	/**
	 * Deletes the saved file and drops the in-memory state, so the next access reloads and finds
	 * an empty history; the stack object itself stays in the shared map.
	 */
	public void reset() {
		BravelixFile.removeFile(getCacheFile());
		changesets=null;
		current=null;
	}
	
	public void undo() throws IOException, JSONException {
		if (!hasUndo()) {
			return;
		}
		ThemeChangeset change = getCurrent();
	    ThemePlugin.apply(getThemeName(), change.getOldValues());	
		// Moves current to the previous entry; hasUndo turns false once this becomes null.
		setCurrent((ThemeChangeset) getChangesets().before(getCurrent()));
		saveChangeSet();
	}
}
