/*
 * Returns one page's Finder context as JSON, with a success flag added; any exception becomes a
 * JSON error with its message.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.pages.Page;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.html.FinderContext;

/**
 * This action returns JSON data for a page, that is used by the Finder.
 */
public class ContextFinderPageAction extends ThemePressActionSupport {
	@Override
	public String execute() throws Exception {
		try {
			JSONObject json = FinderContext.finderContext((Page) getPage());
			json.put("success", true);
			setResult(json.toString());
			return SUCCESS;
		} catch (Exception ex) {
			return setJSONError(ex.getMessage());
		}
	}

	@Override
	public boolean isPermitted() {
		// The instanceof check is what the Page cast in execute relies on, so blog posts are
		// refused.
		return super.isPermitted() && Confluence.canRead(getPage())
				&& getPage() instanceof Page;
	}
}
