/*
 * Builds Finder contexts for a list of page ids passed as a request parameter, returning them in
 * request order under the contexts key with a success flag.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.html.FinderContext;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

import java.util.List;

/**
 * This action returns JSON data for a list of pages, that is used by the Finder.
 * Ids that do not resolve to a page are skipped.
 */
public class ContextFinderPagesAction extends ThemePressActionSupport {
	protected List<String> pageIds;

	public static final String CONTEXTS_KEY = "contexts";

	@Override
	public String execute() throws Exception {
		JSONArray finderContexts = new JSONArray();
		for (String pageIdAsString : getPageIds()) {
			AbstractPage abstractPage = Confluence
					.getPageOrBlogPost(pageIdAsString);
			// Ids that are not pages or not readable are dropped without error, so three ids with
			// one blog post yield two contexts; the cast below relies on this check.
			if (!Confluence.isPage(abstractPage)
					|| !Confluence.canRead(abstractPage)) {
				continue;
			}
			finderContexts.put(FinderContext.finderContext((Page) abstractPage));
		}

		JSONObject json = new JSONObject();
		// Success is set even when every id was skipped and contexts is empty.
		json.put("success", true);
		json.put(CONTEXTS_KEY, finderContexts);

		setResult(json.toString());
		return SUCCESS;
	}

	public List<String> getPageIds() {
		return pageIds;
	}

	@StrutsParameter
	public void setPageIds(List<String> pageIds) {
		this.pageIds = pageIds;
	}
}
