/*
 * A single endpoint that migrates every Zen macro through ZenMacros.simpleMigrateAll while holding
 * the shared Migrator in-progress flag. A request arriving while the flag is set gets a JSON
 * error; otherwise scope and audit are copied into Migrator first, and finally clears the flag
 * even when migration throws.
 */
package com.bravelix.themepress.migrator.actions;

import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.migrator.Migrator;
import com.bravelix.themepress.migrator.ZenMacros;

/**
 * The migrate all macros action will migrate all of the Zen macros to
 * ThemePress macros.
 */
public class MigrateAllMacrosAction extends BravelixActionSupport {

	public String migrateAllMacros() throws Exception {
		if (Migrator.isInProgress())
			return setJSONError("Migration in progress");
		Migrator.setInProgress(true);
		try {
			Migrator.setZenSpacesOnly(isZenSpacesOnly());
			Migrator.setAuditing(isAuditing());
			ZenMacros.simpleMigrateAll();
			JSONObject json = new JSONObject();
			json.put(BravelixActionSupport.SUCCESS_KEY, true);
			return setJSONSuccess(json);
		} finally {
			Migrator.setInProgress(false);
		}
	}

	@Override
	public void validate() {
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}

}
