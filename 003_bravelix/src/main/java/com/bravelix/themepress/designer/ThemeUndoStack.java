/*
 * Keeps an undo/redo history of property changes for each theme, persisted to a JSON cache file. A
 * static map keyed by theme name holds one stack per theme. Each changeset holds old-value and
 * new-value JSON. current points at the last applied changeset: undo applies its old values and
 * steps back, while redo applies the next changeset's new values and steps forward. The list loads
 * lazily from the file on first use of getChangesets, and each add, undo or redo rewrites the
 * whole file through saveChangeSet.
 */
package com.bravelix.themepress.designer;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.settings.ThemePlugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class ThemeUndoStack {
	/**
	 * Saved as its own object right after the current changeset, so its position in the file
	 * restores current on load.
	 */
	protected static final String CURRENT_MARKER = ">>>> CURRENT <<<<"; 
	/**
	 * Always the last element of the saved array, so every changeset line before it can end with a
	 * comma.
	 */
	protected static final String END_MARKER = ">>>> END <<<<"; 
	protected File cacheFile;
	/**
	 * Created lazily by getThemes; all callers asking for the same theme name share one stack and
	 * one position.
	 */
	protected static Map<String,ThemeUndoStack> themes = null;
	protected  String themeName = null;
	protected BravelixList<ThemeChangeset> changesets = null;
	/**
	 * Null means no changeset is applied: hasUndo is false and nextRedo returns the first
	 * changeset.
	 */
	protected ThemeChangeset current = null;
	
	protected static Map<String,ThemeUndoStack> getThemes() {
		if (themes == null) {
			themes = new HashMap<String,ThemeUndoStack>();
		}
		return themes;
	}
	
	public static ThemeUndoStack getUndoStack(String themeName) {
		ThemeUndoStack undoStack = getThemes().get(themeName);
		if (undoStack == null) {
			undoStack = new ThemeUndoStack(themeName);
			getThemes().put(themeName, undoStack);
		}
		return undoStack;
	}
	
	protected ThemeUndoStack(String themeName) {
		this.themeName = themeName;
	}

	public JSONObject getJSONObject(String property, String value) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(property, value);
		return jsonObject;
	}
	
	/**
	 * Wraps one property change into two one-key JSON objects, e.g. property color with values red
	 * and blue gives {"color":"red"} and {"color":"blue"}, after passing each value through
	 * trimToString.
	 */
	public ThemeChangeset addChange(
		String property, String oldValue, String newValue
	) {
		return addChange(
			getJSONObject(property, BravelixString.trimToString(oldValue)).toString(), 
			getJSONObject(property, BravelixString.trimToString(newValue)).toString());
	}

	public ThemeChangeset addChange(String oldValuesJSON, String newValuesJSON) {
		// If we were doing redo/undo, remove all undone changesets
		if (getChangesets() != null) {
			// Drops the changesets after current, so the redo history is lost once a new change
			// lands after undos.
			getChangesets().removeAll(getChangesets().objectsAfter(getCurrent()));
		}
		ThemeChangeset changeset = new ThemeChangeset(oldValuesJSON, newValuesJSON);
		getChangesets().add(changeset);
		// The new changeset becomes current, so it is the next one undone.
		setCurrent(getChangesets().last());
		saveChangeSet();
		return changeset;
	}
	
	/**
	 * Writes the whole history, e.g. [{a},{b},{CURRENT},{END}] when b is current, one object per
	 * line. A write failure is only logged, so the in-memory stack can then differ from the file.
	 */
	protected void saveChangeSet() {
		try {
			StringBuilder builder = new StringBuilder();
			builder.append("["); // Turn String into array
			for (ThemeChangeset changeset: getChangesets()) {
				builder.append(changeset.toJSON().toString());
				builder.append(",");
				builder.append(BravelixString.lineSeparator());
				if (changeset.equals(getCurrent())) {
					JSONObject json = new JSONObject();
					json.put(CURRENT_MARKER, CURRENT_MARKER);
					builder.append(json.toString());
					builder.append(",");
					builder.append(BravelixString.lineSeparator());
				}
			}
			// In JSON you can't end return a list, if you have
			// a trailing comma "," after the last item.
			// The end marker supports this
			JSONObject json = new JSONObject();
			json.put(END_MARKER, END_MARKER);
			builder.append(json.toString());
			builder.append("]"); // End array
			BravelixFile.write(builder.toString(), getCacheFile());
			ThemeDevelopmentTimeout.resetTimeout();
		} catch (IOException ex) {
			BravelixLog.logError("Failed to save Undo Stack change set.", ex);
		}
	}

	public String getThemeName() {
		return themeName;
	}
	
	/**
	 * Make changesets lazy.
	 */
	protected BravelixList<ThemeChangeset> getChangesets() {
		// On the first call, fills the list from the cache file, treating an unset read as an
		// empty array; marker objects are never added as changesets.
		if (changesets == null) {
			changesets = new BravelixList<ThemeChangeset>();
			try {
				String cacheContents = BravelixFile.readFile(getCacheFile());
				cacheContents = BravelixString.isSet(cacheContents) ? cacheContents : "[]";
				JSONArray jsonArray = new JSONArray(cacheContents);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject json = jsonArray.getJSONObject(i);
					if (json.has(CURRENT_MARKER)) {
						// The marker follows its changeset, so the last one loaded so far is
						// current; a file without the marker leaves current null.
						setCurrent(getChangesets().last());
					}
					else if (!json.has(END_MARKER)) {
						changesets.add(new ThemeChangeset(json));
					}
				}
			} catch (IOException ex) {
				BravelixLog.logError("Failed to read theme name from change set.", ex);
			}
		}
		return changesets;
	}
	
	protected ThemeChangeset getCurrent() {
		return current;
	}
	
	protected File getCacheFile() {
		if (cacheFile == null) {
			cacheFile = BravelixFile.getBravelixFile(getThemeName() + "-undostack.json");
		}
		return cacheFile;
	}
	
	public boolean hasRedo() {
		return nextRedo() != null;
	}
	
	public boolean hasUndo() {
		return getCurrent() != null;
	}
	
	/**
	 * With nothing applied, redo starts from the first changeset; otherwise it continues from the
	 * one after current.
	 */
	public ThemeChangeset nextRedo() {
		return (getCurrent() == null) ? 
			getChangesets().first() : 
			getChangesets().after(getCurrent());
	}
	
	public ThemeChangeset nextUndo() {
		return hasUndo() ? getCurrent() : null;
	}
	
	protected void setCurrent(ThemeChangeset current) {
		this.current = current;
	}
	
	public void redo() throws IOException, ExecutionException {
		if(hasRedo()) {
			ThemeChangeset next = nextRedo();
			ThemePlugin.apply(getThemeName(), next.getNewValues());
			setCurrent(next);
			saveChangeSet();
		}
	}
	
	/**
	 * Deletes the cache file and forgets the list, so the next getChangesets call reloads from the
	 * cache file.
	 */
	public void reset()  {
		BravelixFile.removeFile(getCacheFile());
		changesets = null;
		setCurrent(null);
	}
	
	public void undo() throws IOException, ExecutionException {
		if(hasUndo()) {
			ThemePlugin.apply(getThemeName(), getCurrent().getOldValues());
			// After reverting, current moves to the changeset before it, which becomes the next
			// undo.
			setCurrent(getChangesets().before(getCurrent()));
			saveChangeSet();
		}
	}
}
