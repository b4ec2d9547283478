/*
 * Stand-in for the Confluence host: who viewed which page or blog post when. The host's page view
 * adds each view; anonymous views count but belong to no one.
 */
package com.atlassian.confluence.pages;

import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class PageViewManager {

	protected record View(String username, long pageId, Date date) {
	}

	protected final PageManager pageManager;
	protected final List<View> views = new CopyOnWriteArrayList<>();

	public PageViewManager(PageManager pageManager) {
		this.pageManager = pageManager;
	}

	/** The host's page view calls this each time the user (null: anonymous) is shown the page. */
	public void addView(User user, AbstractPage page) {
		views.add(new View(user == null ? null : user.getName(), page.getId(), new Date()));
	}

	/** How many times anyone viewed the page. */
	public long getViewCount(AbstractPage page) {
		return views.stream().filter(view -> view.pageId() == page.getId()).count();
	}

	/** The current pages and blog posts the user viewed, each once, the last viewed first. */
	public List<AbstractPage> getRecentlyViewed(User user) {
		Set<AbstractPage> pages = new LinkedHashSet<>();
		for (int i = views.size() - 1; i >= 0 && user != null; i--) {
			AbstractPage page = pageManager.getAbstractPage(views.get(i).pageId());
			if (user.getName().equals(views.get(i).username()) && page != null && page.isCurrent()) {
				pages.add(page);
			}
		}
		return new ArrayList<>(pages);
	}
}
