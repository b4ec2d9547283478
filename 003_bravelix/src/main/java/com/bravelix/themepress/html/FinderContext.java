/*
 * Assembles the Finder JSON for a page: its own details and rendered rich link, the parent's
 * details, the grandparent's id only, tree-hopper parents and children. Every page entry, the main
 * one included, is built by getPageDetailsJSON, so all share the pageId, spaceKey, image and title
 * keys.
 */
package com.bravelix.themepress.html;

import com.atlassian.confluence.pages.Page;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.model.PageWrapper;

import java.util.List;

public class FinderContext {
	public static final String RICH_LINK_KEY = "richLink";

	public static final String GRANDPARENT_PAGE_ID_KEY = "grandparentPageId";
	public static final String SPACE_KEY_KEY = "spaceKey";
	public static final String PARENT_KEY = "parent";
	public static final String HOPPING_PARENTS_KEY = "hoppingParents";
	public static final String CHILDREN_KEY = "children";
	public static final String PAGE_ID_KEY = "pageId";
	public static final String RICH_LINK_TITLE_KEY = "title";
	public static final String RICH_LINK_IMAGE_KEY = "image";

	public static JSONObject finderContext(Page page) throws Exception {
		JSONObject json = getPageDetailsJSON(page);
		json.put(RICH_LINK_KEY, RichLinkContent.render(page));
		Page parent = Confluence.getParent(page);
		// The parent key is omitted for a top-level page rather than sent as null.
		if (parent != null) {
			json.put(PARENT_KEY, getPageDetailsJSON(parent));
		}
		// Only the grandparent's id is sent, not its details; the key is absent when there is no
		// grandparent.
		Page grandparentPage = Confluence.getParent(parent);
		if (grandparentPage != null) {
			json.put(GRANDPARENT_PAGE_ID_KEY, grandparentPage.getIdAsString());
		}
		json.put(HOPPING_PARENTS_KEY, getTreeHopperParents(page));
		json.put(CHILDREN_KEY, getChildren(page));
		return json;

	}

	/**
	 * Children come from PageWrapper including tree-hopper children, each reduced to its details
	 * object in list order.
	 */
	protected static JSONArray getChildren(Page page) {
		return getRichLinkPageArray(PageWrapper.get(page).getChildrenWithTreeHoppers());
	}
	

	protected static JSONArray getRichLinkPageArray(List<Page> pages) {
		JSONArray array = new JSONArray();
		for (Page child : pages) {
			array.put(getPageDetailsJSON(child));
		}
		return array;
	}

	/**
	 * Image and title are read from the page's meta properties through PageWrapper.
	 */
	protected static JSONObject getPageDetailsJSON(Page page) {
		JSONObject json = new JSONObject();
		json.put(PAGE_ID_KEY, page.getIdAsString());
		json.put(SPACE_KEY_KEY, Confluence.getSpaceKey(page));
		
		PageWrapper pageWrapper = PageWrapper.get(page);
		json.put(RICH_LINK_IMAGE_KEY, pageWrapper.metaPropertyImage());
		json.put(RICH_LINK_TITLE_KEY, pageWrapper.metaPropertyTitle());
		return json;
	}

	protected static JSONArray getTreeHopperParents(Page page) {
		return getRichLinkPageArray(PageWrapper.get(page).getTreeHopperParents());
	}

}
