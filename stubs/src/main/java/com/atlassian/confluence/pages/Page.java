/* Stand-in for the Confluence host: a page in a space's tree, with its parent, children and position. */
package com.atlassian.confluence.pages;

import java.util.ArrayList;
import java.util.List;

public class Page extends AbstractPage {

	public static final String CONTENT_TYPE = "page";

	protected Page parent;
	protected final List<Page> children = new ArrayList<>();
	protected Integer position;

	@Override
	public String getType() {
		return CONTENT_TYPE;
	}

	public Page getParent() {
		return parent;
	}

	public void setParent(Page parent) {
		this.parent = parent;
	}

	/** The children in the order the space shows them: by position, then by title. */
	public List<Page> getChildren() {
		List<Page> sorted = new ArrayList<>();
		for (Page child : children) {
			if (!child.isDeleted()) {
				sorted.add(child);
			}
		}
		sorted.sort((a, b) -> {
			int pa = a.position == null ? Integer.MAX_VALUE : a.position;
			int pb = b.position == null ? Integer.MAX_VALUE : b.position;
			return pa != pb ? Integer.compare(pa, pb) : String.valueOf(a.title).compareToIgnoreCase(String.valueOf(b.title));
		});
		return sorted;
	}

	public void addChild(Page child) {
		child.setParent(this);
		if (!children.contains(child)) {
			children.add(child);
		}
	}

	/** From the root of the tree down to this page's parent. */
	public List<Page> getAncestors() {
		List<Page> ancestors = new ArrayList<>();
		for (Page p = parent; p != null; p = p.getParent()) {
			ancestors.add(0, p);
		}
		return ancestors;
	}

	public Integer getPosition() {
		return position;
	}

	public boolean isHomePage() {
		return space != null && space.getHomePage() == this;
	}
}
