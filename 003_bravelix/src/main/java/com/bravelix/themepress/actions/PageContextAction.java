/*
 * Answers AJAX requests about where the current Confluence page sits in the page tree, writing a
 * JSON string through setResult and returning "success". children() lists the current page's
 * children, while execute() lists the children of its parent and adds the parent's id. Both build
 * their array through getChildren, and any exception is turned into a JSON error by setJSONError.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.html.RichLinkContent;
import com.bravelix.themepress.model.PageWrapper;

import java.util.List;

public class PageContextAction extends ThemePressActionSupport {
	public static final String PARENT_PAGE_ID_KEY = "parentPageId";
	public static final String TREE_HOPPER_PARENT_PAGE_IDS_KEY = "treeHopperParentPageIds";
	public static final String CHILDREN_RICH_LINK_KEY = "childrenRichLinks";
	public static final String PAGE_ID_KEY = "id";
	public static final String RICH_LINK_KEY = "richLink";

	/**
	 * Execute an ajax request. JSON results are set in the result string.
	 * 
	 * @return String indicating the result.
	 * @throws Exception 
	 */
	public String children() throws Exception {
		try {
			// instanceof is also false for null, so a missing page is rejected here too, and the
			// message is reported through the catch below.
			if (!(getPage() instanceof Page))
				throw new Exception("Presentations only supported for Confluence pages.");
			JSONObject json = new JSONObject();
			
			json.put(CHILDREN_RICH_LINK_KEY, getChildren((Page)getPage()));
			json.put("success", true);
			setResult(json.toString());
			return "success";
		} catch (Exception ex) {
			return setJSONError(ex.getMessage());
		}
	
	}
	
	protected JSONArray getChildren(Page aPage) throws XhtmlException {
		JSONArray childrenArray = new JSONArray();
		// The list comes from PageWrapper and includes tree-hopper children, and each child
		// becomes one object holding its id string and rendered rich link, in list order.
		List<Page> children = PageWrapper.get(aPage).getChildrenWithTreeHoppers();
		for (Page child : children) {
			JSONObject childJSON = new JSONObject();
			childJSON.put(PAGE_ID_KEY, child.getIdAsString());
			childJSON.put(RICH_LINK_KEY, RichLinkContent.render(child));
			childrenArray.put(childJSON);
		}		
		return childrenArray;
	}
	
	/**
	 * Execute an ajax request. JSON results are set in the result string.
	 * 
	 * @return String indicating the result.
	 * @throws Exception 
	 */
	@Override
	public String execute() throws Exception {
		try {
			if (!(getPage() instanceof Page))
				throw new Exception("Presentations only supported for Confluence pages.");
			JSONObject json = new JSONObject();
			// Because the array is built from the parent's children, it holds the current page's
			// siblings, including the page itself.
			Page parent = Confluence.getParent((Page)getPage());
			if (parent != null)
				json.put(PARENT_PAGE_ID_KEY, parent.getIdAsString());

			json.put(CHILDREN_RICH_LINK_KEY, getChildren(parent));
			json.put("success", true);
			setResult(json.toString());
			return "success";
		} catch (Exception ex) {
			// Any failure, including the page-type check above, returns setJSONError's value
			// instead of "success".
			return setJSONError(ex.getMessage());
		}
	
	}
}
