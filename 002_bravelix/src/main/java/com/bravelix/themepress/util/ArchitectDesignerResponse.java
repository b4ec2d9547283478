/*
 * Builds the JSON reply for an architect-designer request, holding a success flag and the page
 * URL.
 */
package com.bravelix.themepress.util;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.json.parser.JSONException;
import com.atlassian.confluence.json.parser.JSONObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;

public class ArchitectDesignerResponse {

	public static final String SUCCESS_KEY = "success";
	public static final String PAGE_URL_KEY = "url";

	public static JSONObject jsonResponse(AbstractPage aPage, boolean wasChanged)
			throws XhtmlException, JSONException {
		JSONObject json = new JSONObject();
		// The flag carries the caller's wasChanged value, so false means nothing changed, not that
		// the request failed.
		json.put(SUCCESS_KEY, wasChanged);
		json.put(PAGE_URL_KEY, Confluence.getPageURL(aPage));
		return json;
	}
}
