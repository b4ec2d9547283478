/*
 * Builds navigation context for the current page as JSON: page ids and rich-link arrays for the
 * parent level, siblings, children and tree-hopper parents. The optional parentPageId and
 * grandparentPageId request parameters, bound through the annotated setters, can name a different
 * parent. readablePage treats missing or unreadable pages as absent. Every page list goes through
 * getRichLinkPageArray, which turns it into id/richLink objects, and any exception becomes a JSON
 * error.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.html.RichLinkContent;
import com.bravelix.themepress.model.PageWrapper;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

import java.util.ArrayList;
import java.util.List;

public class StoryContextAction extends ThemePressActionSupport {
	public static final String TREE_HOPPER_PARENT_RICH_LINKS_KEY = "treeHopperParentRichLinks";
	public static final String PARENT_RICH_LINKS_KEY = "parentRichLinks";
	public static final String SIBLING_RICH_LINKS_KEY = "siblingRichLinks";
	public static final String CHILDREN_RICH_LINKS_KEY = "childrenRichLinks";
	public static final String GRANDPARENT_PAGE_ID_KEY = "grandparentPageId";
	public static final String PARENT_PAGE_ID_KEY = "parentPageId";
	public static final String CURRENT_PAGE_ID_KEY = "pageId";
	public static final String PAGE_ID_KEY = "id";
	public static final String RICH_LINK_KEY = "richLink";

	protected String grandparentPageId;
	protected String parentPageId;

	@Override
	public String execute() throws Exception {
		try {
			if (!Confluence.canRead(this.getPage())) {
				throw new Exception("You don't have permission to do this.");
			}
			Page page = (Page) this.getPage();
			Page passedParent = this.getParentPage();
			Page naturalParent = Confluence.getParent(page);
			// Tree hopping holds only when a readable parent was passed and it differs from the
			// natural parent. For example, a natural parent A and a passed parent B give true.
			boolean treeHopping = passedParent != null && !passedParent.equals(naturalParent);
			// get parent as specified by tree hopper; if that doesn't work
			// fall back to natural parent
			Page parent = this.getParentPage();
			// In both branches parent ends up equal to the natural parent, because a passed parent
			// is kept only when it equals it.
			if (treeHopping || parent == null) {
				parent = Confluence.getParent(page);
			}
			// get grandparent as specified by tree hopper; if that doesn't work
			// fall back to natural grandparent
			Page grandparent = this.getGrandparentPage();
			// When not hopping, a readable passed grandparent is kept as given. Otherwise the
			// grandparent is the parent's own parent.
			if (treeHopping || grandparent == null) {
				grandparent = Confluence.getParent(parent);
			}
			JSONObject json = new JSONObject();
			JSONArray parentsJSON = null;
			// With a grandparent, the parent level lists all its children, tree hoppers included.
			// With only a parent, it lists just that parent. With neither, the value stays null.
			if (grandparent != null) {
				json.put(GRANDPARENT_PAGE_ID_KEY, grandparent.getIdAsString());
				parentsJSON = this.getChildren(grandparent);
			}
			else if (parent != null) {
				List<Page> parents = new ArrayList<Page>();
				parents.add(parent);
				parentsJSON = this.getRichLinkPageArray(parents);
			}
			json.put(PARENT_RICH_LINKS_KEY, parentsJSON);
			// Siblings come from the passed parent while hopping, whereas the parent level above
			// follows the natural tree.
			if (treeHopping) {
				parent = passedParent;
			}
			if (parent != null) {
				json.put(PARENT_PAGE_ID_KEY, parent.getIdAsString());
				json.put(SIBLING_RICH_LINKS_KEY, this.getChildren(parent));
			}
			else if (page != null) {
				List<Page> siblings = new ArrayList<Page>();
				siblings.add(page);
				json.put(SIBLING_RICH_LINKS_KEY, this.getRichLinkPageArray(siblings));
			}
			JSONArray treeHopperParents = this.getTreeHopperParents();
			if (page != null) {
				json.put(CURRENT_PAGE_ID_KEY, page.getIdAsString());
				json.put(CHILDREN_RICH_LINKS_KEY, this.getChildren(page));
				json.put(TREE_HOPPER_PARENT_RICH_LINKS_KEY, treeHopperParents);
			}
			json.put("success", true);
			this.setResult(json.toString());
			return "success";
		}
		catch (Exception ex) {
			return this.setJSONError(ex.getMessage());
		}
	}

	public Page getParentPage() {
		// If the id names a blog post, the cast throws, and execute reports that as a JSON error.
		return this.readablePage((Page) Confluence.getPageOrBlogPost(this.getParentPageId()));
	}

	public Page getGrandparentPage() {
		return this.readablePage((Page) Confluence.getPageOrBlogPost(this.getGrandparentPageId()));
	}

	/**
	 * Returns null for a missing or unreadable page, so such a parameter acts as if it were
	 * absent.
	 */
	private Page readablePage(Page aPage) {
		return aPage != null && Confluence.canRead(aPage) ? aPage : null;
	}

	protected JSONArray getChildren(Page aPage) throws XhtmlException {
		return this.getRichLinkPageArray(PageWrapper.get(aPage).getChildrenWithTreeHoppers());
	}

	public String getGrandparentPageId() {
		return this.grandparentPageId;
	}

	public String getParentPageId() {
		return this.parentPageId;
	}

	/**
	 * Each page becomes an object with its id and rendered rich link, in list order. An empty list
	 * gives an empty array.
	 */
	protected JSONArray getRichLinkPageArray(List<Page> pages) {
		JSONArray array = new JSONArray();
		for (Page page : pages) {
			JSONObject json = new JSONObject();
			json.put(PAGE_ID_KEY, page.getIdAsString());
			json.put(RICH_LINK_KEY, RichLinkContent.render(page));
			array.put(json);
		}
		return array;
	}

	protected JSONArray getTreeHopperParents() {
		return this.getRichLinkPageArray(PageWrapper.get(this.getPage()).getTreeHopperParents());
	}

	@StrutsParameter
	public void setGrandparentPageId(String grandparentPageId) {
		this.grandparentPageId = grandparentPageId;
	}

	@StrutsParameter
	public void setParentPageId(String parentPageId) {
		this.parentPageId = parentPageId;
	}
}
