/*
 * Handles a POST that adds a layout page with the submitted title to the Theme Press defaults
 * space, then replies with JSON that describes that page. The framework fills name through setName
 * before execute runs.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.pages.Page;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.model.SpaceWrapper;
import com.bravelix.themepress.util.ArchitectDesignerResponse;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class AddLayoutAction extends ThemePressActionSupport {
	protected String name;

	@PermittedMethods({HttpMethod.POST})
	@Override
	public String execute() throws Exception {
		// An unset title ends the request here with a localised JSON error message, so the
		// defaults space is never touched.
		if (!BravelixString.isSet(getName())) {
			return setJSONError(Confluence.getText(
					"com.bravelix.layout.title.cannot.be.blank"));
		}
		SpaceWrapper defaultsSpaceWrapper = SpaceWrapper.
				getThemePressDefaultSpaceWrapper();
		// The defaults space wrapper is fetched fresh on each request, and whatever page it hands
		// back for this title is the one the response describes.
		Page newLayout = defaultsSpaceWrapper.getOrCreateLayout(getName());
		JSONObject json = ArchitectDesignerResponse.jsonResponse(newLayout, true);
		setJSONResult(json);
		return SUCCESS;	
	}

	public String getName() {
		return name;
	}

	@StrutsParameter
	public void setName(String aName) {
		name = aName;
	}
}
