/*
 * Two JSON endpoints that report, under the key count with success true, the site-wide page count
 * and the site-wide restricted page count from Migrator.
 */
package com.bravelix.themepress.migrator.actions;

import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.themepress.migrator.Migrator;

public class CountPagesAction extends BravelixActionSupport {

	public String countPages() throws Exception {
		JSONObject json = new JSONObject();
		json.put("count", Migrator.getSiteWidePageCount());
		json.put(SUCCESS_KEY, true);
		return setJSONSuccess(json);
	}

	public String countRestrictedPages() throws Exception {
		JSONObject json = new JSONObject();
		json.put("count", Migrator.getSiteWideRestrictedPageCount());
		json.put(SUCCESS_KEY, true);
		return setJSONSuccess(json);
	}

}
