/*
 * Two endpoints that migrate Zen page layouts through Migrator and copy the returned status map
 * into the JSON reply. Each holds the shared in-progress flag for the duration, copies scope and
 * audit into Migrator first and clears the flag in finally. Status entries are put after success,
 * so a status key named success would replace it.
 */
package com.bravelix.themepress.migrator.actions;

import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.themepress.migrator.Migrator;

import java.util.Map;

public class MigrateZenLayoutsAction extends BravelixActionSupport {

	@Override
	public String execute() throws Exception {
		if (Migrator.isInProgress())
			return setJSONError("Migration in progress");
		Migrator.setInProgress(true);
		try {
			Migrator.setZenSpacesOnly(isZenSpacesOnly());
			Migrator.setAuditing(isAuditing());
			// Each entry of the returned map becomes a top-level JSON field with the same key and
			// value.
			Map<String, String> migrationStatus = Migrator.migrateZenPages();
			JSONObject json = new JSONObject();
			json.put(BravelixActionSupport.SUCCESS_KEY, true);
			for (String key : migrationStatus.keySet()) {
				json.put(key, migrationStatus.get(key));
			}
			return setJSONSuccess(json);
		} finally {
			Migrator.setInProgress(false);
		}
	}

	public String migratePagesOverridingMasters() throws Exception {
		if (Migrator.isInProgress())
			return setJSONError("Migration in progress");
		Migrator.setInProgress(true);
		try {
			Migrator.setZenSpacesOnly(isZenSpacesOnly());
			Migrator.setAuditing(isAuditing());
			Map<String, String> migrationStatus = Migrator
					.migratePagesOverridingMasters();
			JSONObject json = new JSONObject();
			json.put(BravelixActionSupport.SUCCESS_KEY, true);
			for (String key : migrationStatus.keySet()) {
				json.put(key, migrationStatus.get(key));
			}
			return setJSONSuccess(json);
		} finally {
			Migrator.setInProgress(false);
		}
	}

}
