/*
 * Endpoints for moving Zen brands into ThemePress and for syncing space themes. migrateBrands runs
 * one BrandMigrator over each brand name bound from the request, between begin and end banners in
 * the migration log, then resets the ThemePress caches. synchronizeThemes runs three Migrator
 * steps in a fixed order. Both answer with a JSON error while Migrator's in-progress flag is set,
 * otherwise set it and clear it in finally.
 */
package com.bravelix.themepress.migrator.actions;

import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.themepress.migrator.BrandMigrator;
import com.bravelix.themepress.migrator.Migrator;
import com.bravelix.themepress.migrator.util.Logger;
import com.bravelix.themepress.util.ThemePress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class MigrateZenBrandsAction extends BravelixActionSupport {

	/**
	 * Null until first read; getMigratingBrands replaces null with an empty list, so a request
	 * without brands migrates nothing and still reports success.
	 */
	protected List<String> migratingBrands;

	@Override
	public String execute() throws Exception {
		return INPUT;
	}

	public String migrateBrands() throws Exception {
		if (Migrator.isInProgress())
			return setJSONError("Migration in progress");
		Migrator.setInProgress(true);
		try {
			// Only audit is copied here; scope is not, so Migrator keeps whatever Zen-spaces-only
			// setting it already had.
			Migrator.setAuditing(isAuditing());
			JSONObject json = new JSONObject();
			Map<String, String> migrationStatus = new HashMap<String, String>();
			List<String> brandNames = getMigratingBrands();
			BrandMigrator brandMigrator = new BrandMigrator();

			logBeginBrandMigration(brandNames.size());

			for (String brandName : brandNames) {
				// One BrandMigrator is reused for every name; an exception on any brand stops the
				// loop and skips the cache reset, while finally still clears the flag.
				brandMigrator.migrateZenBrand(brandName);
			}

			// Runs once after all brands are migrated rather than after each one.
			ThemePress.resetCaches();

			logEndBrandMigration();

			json.put(BravelixActionSupport.SUCCESS_KEY, true);
			for (String key : migrationStatus.keySet()) {
				json.put(key, migrationStatus.get(key));
			}
			return setJSONSuccess(json);
		} finally {
			Migrator.setInProgress(false);
		}
	}

	/**
	 * Two blank lines set this run's banner apart from earlier log output.
	 */
	private void logBeginBrandMigration(int numberOfBrands) throws IOException {
		Logger.newline();
		Logger.newline();
		Logger.info("--------------------- Begin Zen Brand Migration -------------------------");
	}

	private void logEndBrandMigration() throws IOException {
		Logger.info("--------------------- End Zen Brand Migration -------------------------");
		Logger.newline();
		Logger.newline();
	}

	public List<String> getMigratingBrands() {
		if (migratingBrands == null) {
			migratingBrands = new ArrayList<String>();
		}
		return migratingBrands;
	}

	@StrutsParameter
	public void setMigratingBrands(List<String> migratingBrands) {
		this.migratingBrands = migratingBrands;
	}

	/**
	 * Syncs in order: brands to themes, overrides, then the theme to ThemePress (the overrides
	 * first, while "Zen spaces only" still finds the spaces on the Zen theme).
	 */
	public String synchronizeThemes() throws Exception {
		if (Migrator.isInProgress())
			return setJSONError("Migration in progress");
		Migrator.setInProgress(true);
		try {
			Migrator.setZenSpacesOnly(isZenSpacesOnly());
			Migrator.setAuditing(isAuditing());
			Migrator.setBrandsToThemes();
			Migrator.setOverrides();
			Migrator.setThemeToThemePress();
			JSONObject json = new JSONObject();
			json.put(BravelixActionSupport.SUCCESS_KEY, true);
			return setJSONSuccess(json);
		} finally {
			Migrator.setInProgress(false);
		}
	}

}
