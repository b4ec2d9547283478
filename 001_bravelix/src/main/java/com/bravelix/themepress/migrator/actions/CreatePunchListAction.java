/*
 * Builds the migrator's punch list, then answers with JSON holding only success true; an exception
 * from the migrator skips the response.
 */
package com.bravelix.themepress.migrator.actions;

import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.themepress.migrator.Migrator;

public class CreatePunchListAction extends BravelixActionSupport {

	@Override
	public String execute() throws Exception {
		Migrator.createPunchList();
		JSONObject json = new JSONObject();
		json.put(BravelixActionSupport.SUCCESS_KEY, true);
		return setJSONSuccess(json);
	}

}
