/*
 * JSON endpoints for migrating or removing Zen macros one kind at a time, plus getters that report
 * each macro's replacement and handling. Every endpoint follows the same sequence: answer with a
 * JSON error if Migrator reports a migration in progress, set the flag, copy the scope and audit
 * options into Migrator, run one ZenMacros routine, reply with the old and new macro keys, and
 * clear the flag in finally. The removal endpoints share removeMacros and report an empty new key.
 * execute returns INPUT, so a plain request renders the form.
 */
package com.bravelix.themepress.migrator.actions;

import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.themepress.migrator.Migrator;
import com.bravelix.themepress.migrator.ZenMacros;

import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class MigrateMacrosAction extends BravelixActionSupport {

	/**
	 * Bound from the request; only migrateMacro and removeMacros' callers depend on a macro key,
	 * and migrateMacro reads this one.
	 */
	protected String macroKey;

	@Override
	public String execute() throws Exception {
		return INPUT;
	}

	/**
	 * Looks up the replacement key once, passes both keys to simpleMigrate and reports that same
	 * pair, so the response always matches what was migrated.
	 */
	public String migrateMacro() throws Exception {
		if (Migrator.isInProgress())
			return setJSONError("Migration in progress");
		Migrator.setInProgress(true);
		try {
			// The options live on Migrator rather than being passed to ZenMacros, so they must be
			// set before the routine runs.
			Migrator.setZenSpacesOnly(isZenSpacesOnly());
			Migrator.setAuditing(isAuditing());
			String newMacroKey = getNewMacroKey(getMacroKey());
			ZenMacros.simpleMigrate(getMacroKey(), newMacroKey);
			JSONObject json = new JSONObject();
			json.put("macro", getMacroKey());
			json.put("newMacro", newMacroKey);
			json.put(BravelixActionSupport.SUCCESS_KEY, true);
			return setJSONSuccess(json);
		} finally {
			// The flag is cleared only after the migration call ends, so other requests stay
			// blocked until then.
			Migrator.setInProgress(false);
		}
	}

	/**
	 * Here the reported keys are fixed strings, not derived from the routine; for example the
	 * reply says click-element became html-link.
	 */
	public String migrateMacroClickElement() throws Exception {
		if (Migrator.isInProgress())
			return setJSONError("Migration in progress");
		Migrator.setInProgress(true);
		try {
			Migrator.setZenSpacesOnly(isZenSpacesOnly());
			Migrator.setAuditing(isAuditing());
			ZenMacros.migrateClickElementMacros();
			JSONObject json = new JSONObject();
			json.put("macro", "click-element");
			json.put("newMacro", "html-link");
			json.put(BravelixActionSupport.SUCCESS_KEY, true);
			return setJSONSuccess(json);
		} finally {
			Migrator.setInProgress(false);
		}
	}

	public String migrateMacroIncludeSection() throws Exception {
		if (Migrator.isInProgress())
			return setJSONError("Migration in progress");
		Migrator.setInProgress(true);
		try {
			Migrator.setZenSpacesOnly(isZenSpacesOnly());
			Migrator.setAuditing(isAuditing());
			ZenMacros.migrateIncludeSectionMacros();
			JSONObject json = new JSONObject();
			json.put("macro", "include-section");
			json.put("newMacro", "include-content");
			json.put(BravelixActionSupport.SUCCESS_KEY, true);
			return setJSONSuccess(json);
		} finally {
			Migrator.setInProgress(false);
		}
	}

	/**
	 * Body-class macros become html-add-class through a dedicated routine.
	 */
	public String migrateMacroBodyClass() throws Exception {
		if (Migrator.isInProgress())
			return setJSONError("Migration in progress");
		Migrator.setInProgress(true);
		try {
			Migrator.setZenSpacesOnly(isZenSpacesOnly());
			Migrator.setAuditing(isAuditing());
			ZenMacros.migrateBodyClassMacros();
			JSONObject json = new JSONObject();
			json.put("macro", "body-class");
			// Unlike the other fixed routines, the new key is taken from a ZenMacros constant
			// rather than written inline.
			json.put("newMacro", ZenMacros.HTML_ADD_CLASS_MACRO);
			json.put(BravelixActionSupport.SUCCESS_KEY, true);
			return setJSONSuccess(json);
		} finally {
			Migrator.setInProgress(false);
		}
	}

	public String migrateSimpleSpaceList() throws Exception {
		if (Migrator.isInProgress())
			return setJSONError("Migration in progress");
		Migrator.setInProgress(true);
		try {
			Migrator.setZenSpacesOnly(isZenSpacesOnly());
			Migrator.setAuditing(isAuditing());
			ZenMacros.migrateSimpleSpaceListMacros();
			JSONObject json = new JSONObject();
			json.put("macro", "simple-space-list");
			json.put("newMacro", "list-spaces");
			json.put(BravelixActionSupport.SUCCESS_KEY, true);
			return setJSONSuccess(json);
		} finally {
			Migrator.setInProgress(false);
		}
	}

	public String migrateZenSections() throws Exception {
		if (Migrator.isInProgress())
			return setJSONError("Migration in progress");
		Migrator.setInProgress(true);
		try {
			Migrator.setZenSpacesOnly(isZenSpacesOnly());
			Migrator.setAuditing(isAuditing());
			ZenMacros.migrateZenSections();
			JSONObject json = new JSONObject();
			json.put("macro", "zen-section");
			json.put("newMacro", "content-block");
			json.put(BravelixActionSupport.SUCCESS_KEY, true);
			return setJSONSuccess(json);
		} finally {
			Migrator.setInProgress(false);
		}
	}

	public String removeCommentMacros() throws Exception {
		return removeMacros("comment");
	}

	public String removeHidePageTitleMacros() throws Exception {
		return removeMacros("hide-page-title");
	}

	/**
	 * The public remove methods each pass a fixed key; removeCommentMacros, for example, yields
	 * macro "comment", newMacro "" and success true.
	 */
	protected String removeMacros(String macroKey) throws Exception {
		if (Migrator.isInProgress())
			return setJSONError("Migration in progress");
		Migrator.setInProgress(true);
		try {
			Migrator.setZenSpacesOnly(isZenSpacesOnly());
			Migrator.setAuditing(isAuditing());
			ZenMacros.removeMacros(macroKey);
			JSONObject json = new JSONObject();
			json.put("macro", macroKey);
			// An empty new key signals that the macro was removed with no replacement.
			json.put("newMacro", "");
			json.put(BravelixActionSupport.SUCCESS_KEY, true);
			return setJSONSuccess(json);
		} finally {
			Migrator.setInProgress(false);
		}
	}

	public String removeSEODescriptionMacros() throws Exception {
		return removeMacros("seo-meta-description");
	}

	public String removeSEOTitleMacros() throws Exception {
		return removeMacros("seo-title");
	}

	public String removeWideScreenMacros() throws Exception {
		return removeMacros("wide-screen");
	}

	public String removeZenMasters() throws Exception {
		return removeMacros("zen-master");
	}

	public List<String> getAllZenMacros() {
		return ZenMacros.ALL_ZEN_MACROS;
	}

	public String getCustomUrl(String macroKey) {
		return ZenMacros.customUrl(macroKey);
	}

	public String getMacroKey() {
		return macroKey;
	}

	public String getNewMacroKey(String macroKey) {
		return ZenMacros.getNewMacroKey(macroKey);
	}

	@StrutsParameter
	public void setMacroKey(String macroKey) {
		this.macroKey = macroKey;
	}

	/**
	 * True exactly when ZenMacros.manualMigration returns false for the key.
	 */
	public boolean willMigrate(String macroKey) {
		return !ZenMacros.manualMigration(macroKey);
	}

}
