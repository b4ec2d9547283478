/*
 * Builds the JSON reply for page-designer edits. jsonResponse wraps a success flag, a reload flag
 * and an element array. jsonForElements and jsonForElement call each other, so a content-layer
 * macro nests its columns under "contains", and each content-column nests its blocks. Every nested
 * element gets the same action string as the top-level call.
 */
package com.bravelix.themepress.util;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.json.parser.JSONArray;
import com.atlassian.confluence.json.parser.JSONException;
import com.atlassian.confluence.json.parser.JSONObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.MacroParser;
import com.bravelix.themepress.model.PageWrapper;

import java.util.List;

public class PageDesignerResponse {

	public static final String SUCCESS_KEY = "success";
	public static final String ELEMENTS_KEY = "elements";
	public static final String ID_KEY = "id";
	public static final String TYPE_KEY = "type";
	public static final String CSS_KEY = "css";
	public static final String ACTION_KEY = "action";
	public static final String RELOAD_KEY = "reload";
	public static final String CONTAINS_KEY = "contains";
	public static final String HTML_KEY = "html";

	public static JSONObject jsonResponse(AbstractPage aPage,
			boolean wasChanged, List<MacroDefinition> elementsToRefresh, String action, boolean reload)
			throws XhtmlException, JSONException {
		JSONObject json = new JSONObject();
		json.put(SUCCESS_KEY, wasChanged);
		json.put(RELOAD_KEY, reload);
		json.put(ELEMENTS_KEY,
				jsonForElements(aPage, elementsToRefresh, action));
		return json;
	}

	public static JSONObject jsonForElement(
			AbstractPage aPage, MacroDefinition macro, String action)
			throws JSONException, XhtmlException {
		PageWrapper wrapper = PageWrapper.get(aPage);
		JSONObject json = new JSONObject();
		json.put(ID_KEY, wrapper.getId(macro));
		json.put(TYPE_KEY, elementType(macro));
		json.put(ACTION_KEY, action);
		json.put(CSS_KEY, cssForElement(aPage, macro));
		// Stays null for macros other than layers and columns, so only containers get a "contains"
		// key.
		List<MacroDefinition> contained = null;
		if (macro.getName().equals("content-layer")) {
			// Recursing through jsonForElements keeps descending, so blocks inside columns inside
			// a layer all appear in the tree.
			contained = wrapper.columnsFromStorageFormat(macro.getBodyText());
		} else if (macro.getName().equals("content-column")) {
			contained = wrapper.blocksFromStorageFormat(macro.getBodyText());
		}
		if (contained != null) {
			json.put(CONTAINS_KEY, jsonForElements(aPage, contained, action));
		}
		return json;
	}

	public static JSONArray jsonForElements(AbstractPage aPage,
			List<MacroDefinition> macros, String action) throws XhtmlException,
			JSONException {
		JSONArray json = new JSONArray();
		for (MacroDefinition macro : macros) {
			json.put(jsonForElement(aPage, macro, action));
		}
		return json;
	}

	public static JSONObject cssForElement(AbstractPage aPage,
			MacroDefinition macro) throws JSONException, XhtmlException {
		JSONObject json = new JSONObject();
		// Only width is sent as CSS; any other macro parameter is left out.
		json.put("width", MacroParser.getStringParameter(macro, "width"));
		return json;
	}

	/**
	 * Takes the segment after the first hyphen: "content-column" gives "column" and "a-b-c" gives
	 * "b". A name without a hyphen gives an empty string.
	 */
	protected static String elementType(MacroDefinition macro) {
		return macro.getName().contains("-") ? macro.getName().split("-")[1]
				: "";
	}
}
