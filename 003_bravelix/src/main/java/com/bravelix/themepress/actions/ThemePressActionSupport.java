/*
 * Shared base for theme actions. It binds the themeName request parameter, resolves theme image
 * files through ThemePlugin and builds JSON success responses. The setJSONSuccess overloads call
 * into one another. The macro-based ones wrap a single element in a list and default html to null.
 * PageDesignerResponse then builds the response for getPage(), and id and html are added to it.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.util.PageDesignerResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class ThemePressActionSupport extends BravelixActionSupport {

	protected String themeName;

	/**
	 * Return the local image file
	 */
	protected File getImageFile(String filename, String themeName) throws IOException {
		return ThemePlugin.getImageLocation(themeName, filename);
	}

	public String getThemeName() {
		return themeName;
	}

	@StrutsParameter
	public void setThemeName(String x) {
		themeName = x;
	}

	public String setJSONSuccess(String action, String elementId, MacroDefinition element) throws XhtmlException {
		return setJSONSuccess(action, elementId, element, null);
	}

	public String setJSONSuccess(String action, String elementId, MacroDefinition element, String html)
			throws XhtmlException {
		// A one-element list lets the single-macro overloads share the list-based path.
		List<MacroDefinition> elements = new ArrayList<>();
		elements.add(element);
		return setJSONSuccess(action, elementId, elements, html);
	}

	public String setJSONSuccess(String action, String elementId, List<MacroDefinition> elements)
			throws XhtmlException {
		return setJSONSuccess(action, elementId, elements, null);
	}

	public String setJSONSuccess(String action, String elementId, List<MacroDefinition> elements, String html)
			throws XhtmlException {
		JSONObject json = PageDesignerResponse.jsonResponse(getPage(), true, elements, action, false);
		json.put("id", elementId);
		json.put("html", html);
		return setJSONSuccess(json);
	}

	/**
	 * Builds a minimal response without macro content, holding the success flag, action name and
	 * element id, and passes it to the JSONObject overload.
	 */
	public String setJSONSuccess(String action, String elementId) {
		JSONObject json = new JSONObject();
		json.put("success", true);
		json.put("action", action);
		json.put("id", elementId);
		return setJSONSuccess(json);
	}

}
