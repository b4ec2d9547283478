/*
 * JSON action that has Migrator reset its macros folder, then reports success; an exception from
 * the reset escapes execute instead.
 */
package com.bravelix.themepress.migrator.actions;

import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.themepress.migrator.Migrator;

// DOC: Resets the migrator macros folder
public class ResetMacroCountsAction  extends BravelixActionSupport
{
	public String execute() throws Exception
	{
		JSONObject json = new JSONObject();
		Migrator.resetMigratorMacrosFolder();
		json.put("success", true);
		return setJSONSuccess(json);
	}
}
