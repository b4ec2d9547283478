/*
 * Builds a JSON reply for the current content after checking that the user can read it and that it
 * is a page. The reply holds the parent and grandparent page ids, each only when that page exists,
 * plus the page's rendered rich link and a success flag. Any exception, including the two checks,
 * is turned into a JSON error by setJSONError using its message.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.pages.Page;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.html.RichLinkContent;

public class PresentationsAction extends ThemePressActionSupport {

	public static final String GRANDPARENT_PAGE_ID_KEY = "grandparentPageId";
	public static final String PARENT_PAGE_ID_KEY = "parentPageId";
	public static final String RICH_LINK_KEY = "richLink";

	@Override
	public String execute() throws Exception {
		try {
			if (!Confluence.canRead(this.getPage())) {
				throw new Exception("You don't have permission to do this.");
			}
			if (!(this.getPage() instanceof Page)) {
				throw new Exception("Presentations only supported for Confluence pages.");
			}
			JSONObject json = new JSONObject();

			Page parent = Confluence.getParent((Page) this.getPage());
			if (parent != null) {
				json.put(PARENT_PAGE_ID_KEY, parent.getIdAsString());
			}

			Page grandparent = Confluence.getParent(parent);
			if (grandparent != null) {
				json.put(GRANDPARENT_PAGE_ID_KEY, grandparent.getIdAsString());
			}

			json.put(RICH_LINK_KEY, RichLinkContent.render(this.getPage()));

			json.put("success", true);
			this.setResult(json.toString());
			return "success";
		}
		catch (Exception ex) {
			return this.setJSONError(ex.getMessage());
		}
	}
}
