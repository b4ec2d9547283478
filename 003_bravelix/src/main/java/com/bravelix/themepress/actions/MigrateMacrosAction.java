/*
 * Counts and migrates pages that use one macro key, returning JSON for each step. Struts sets
 * macroKey from the request, and count and migrate both read it back through getMacroKey. migrate
 * looks up the replacement key, records the page count, has ZenMacros.simpleMigrate rewrite the
 * found pages, flushes the index queue and then counts again. validate adds an action error for
 * users who are not Confluence administrators.
 */
package com.bravelix.themepress.actions;

import com.atlassian.json.jsonorg.JSONObject;
import org.json.JSONException;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import com.atlassian.confluence.search.v2.SearchResults;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.util.ZenMacros;

import java.util.List;

public class MigrateMacrosAction extends BravelixActionSupport {
	protected String macroKey;

	public String count() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("count", Confluence.findPagesUsingMacro(getMacroKey())
				.getUnfilteredResultsCount());
		json.put("macro", getMacroKey());
		json.put("success", true);
		return setJSONSuccess(json);
	}

	@Override
	public String execute() throws Exception {
		return INPUT;
	}

	public String migrate() throws Exception {
		SearchResults searchResults = Confluence
				.findPagesUsingMacro(getMacroKey());
		String newMacroKey = getNewMacroKey(getMacroKey());
		JSONObject json = new JSONObject();
		// countBefore comes from the same search results that are passed to simpleMigrate, so it
		// counts exactly the pages that migration visits.
		json.put("countBefore", searchResults.getUnfilteredResultsCount());
		json.put("macro", getMacroKey());
		json.put("newMacro", newMacroKey);
		ZenMacros.simpleMigrate(getMacroKey(), newMacroKey, searchResults);
		// The second search runs only after this flush, so countAfter is read from an index that
		// has been brought up to date after the saves.
		Confluence.flushIndexQueue(true);
		json.put("countAfter", Confluence.findPagesUsingMacro(getMacroKey())
				.getUnfilteredResultsCount());
		json.put("success", true);
		return setJSONSuccess(json);
	}

	public List<String> getAllZenMacros() {
		return ZenMacros.ALL_ZEN_MACROS;
	}

	public String getMacroKey() {
		return macroKey;
	}

	public String getNewMacroKey(String oldMacroKey) {
		return ZenMacros.getNewMacroKey(oldMacroKey);
	}

	@StrutsParameter
	public void setMacroKey(String macroKey) {
		this.macroKey = macroKey;
	}

	@Override
	public void validate() {
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}

	/**
	 * Returns true unless the key's migration property reads "manual".
	 */
	public boolean willMigrate(String oldMacroKey) {
		return !ZenMacros.manualMigration(oldMacroKey);
	}
}
