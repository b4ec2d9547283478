/*
 * Creates, or fetches if it already exists, a footer page with the requested title in the Theme
 * Press default space and returns it as a JSON designer response. A blank title returns a
 * localized JSON error before any page is touched.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.json.parser.JSONObject;
import com.atlassian.confluence.pages.Page;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.model.SpaceWrapper;
import com.bravelix.themepress.util.ArchitectDesignerResponse;

public class AddFooterAction extends ThemePressActionSupport {
	protected String name;
	
	@Override
	public String execute() throws Exception {
		if (!BravelixString.isSet(getName())) {
			return setJSONError(Confluence.getText("com.bravelix.footer.title.cannot.be.blank"));
		}
		Page newFooter = SpaceWrapper.getThemePressDefaultSpaceWrapper().getOrCreateFooter(getName());
		JSONObject json = ArchitectDesignerResponse.jsonResponse(newFooter, true);
		setJSONResult(json);
		return SUCCESS;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String aName) {
		name = aName;
	}
	
}
