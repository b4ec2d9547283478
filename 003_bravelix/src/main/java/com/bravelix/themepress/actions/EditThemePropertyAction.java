/*
 * Applies theme property edits and provides undo and redo over a per-theme ThemeUndoStack. Each
 * action writes a JSON string describing the stack into result. execute records old and new values
 * as a change set. undo and redo capture the values they will report before they move the stack.
 * Every action ends in setUndoStackUpdates.
 */
package com.bravelix.themepress.actions;

import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.designer.ThemeChangeset;
import com.bravelix.themepress.designer.ThemeUndoStack;
import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.settings.ThemeProperties;

import java.util.concurrent.ExecutionException;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class EditThemePropertyAction extends ThemePressActionSupport {
	protected String property;
	protected String value;

	public String execute() throws Exception {
		// The old value must be read before apply, or the recorded old value would already equal
		// the new one.
		String oldValue = ThemeProperties.getThemeProperties(getThemeName())
				.get(getProperty());
		ThemePlugin.apply(getThemeName(), getProperty(), getValue());
		ThemeChangeset changeset = getUndoStack().addChange(getProperty(),
				oldValue, getValue());
		setUndoStackUpdates(true, changeset.getNewValues(), "Change", true);
		return SUCCESS;
	}

	public String redo() throws Exception {
		// nextRedo is read before redo() moves the stack; with nothing to redo, "{}" is reported.
		String changedValue = getUndoStack().hasRedo() ? getUndoStack()
				.nextRedo().getNewValues() : "{}";
		getUndoStack().redo();
		setUndoStackUpdates(true, changedValue, "Redo", false);
		return SUCCESS;
	}

	public String status() throws Exception {
		setUndoStackUpdates(false, null, "Status", false);
		return SUCCESS;
	}

	public String undo() throws Exception {
		// nextUndo is read before undo() moves the stack, and its old values are what the client
		// must restore; with nothing to undo, "{}" is reported.
		String changedValue = getUndoStack().hasUndo() ? getUndoStack()
				.nextUndo().getOldValues() : "{}";
		getUndoStack().undo();
		setUndoStackUpdates(true, changedValue, "Undo", false);
		return SUCCESS;
	}

	protected ThemeUndoStack getUndoStack() {
		// Looked up by theme name on each call, so all actions on the same theme share one stack.
		return ThemeUndoStack.getUndoStack(getThemeName());
	}

	public String getProperty() {
		return property;
	}

	public String getValue() {
		return value;
	}

	@StrutsParameter
	public void setUndoStackUpdates(boolean cssRefreshNeeded,
			String changedValue, String whatHappened, boolean manual)
			throws ExecutionException {
		// These are read after the change. The undo and redo keys therefore describe the next
		// available step, or false when there is none.
		ThemeChangeset nextUndo = getUndoStack().nextUndo();
		ThemeChangeset nextRedo = getUndoStack().nextRedo();
		JSONObject json = new JSONObject();
		json.put("whatHappened", whatHappened);
		json.put("undo", nextUndo == null ? false : nextUndo.getOldValues());
		json.put("redo", nextRedo == null ? false : nextRedo.getNewValues());
		json.put("reloadCSS", cssRefreshNeeded);
		if (manual) {
			json.put("manual", true);
		}
		if (cssRefreshNeeded) {
			// The cache key comes from the "all" CSS bundle of the theme, so the client can fetch
			// restyled CSS.
			json.put("cacheKey",
					BravelixThemeSettings.cssBundle("all", getThemeName()));
		}
		// status passes null, so its reply has no "changed" key.
		if (BravelixString.isSet(changedValue)) {
			json.put("changed", changedValue);
		}
		result = json.toString();
	}

	@StrutsParameter
	public void setProperty(String property) {
		this.property = property;
	}

	@StrutsParameter
	public void setValue(String value) {
		this.value = value;
	}
}
