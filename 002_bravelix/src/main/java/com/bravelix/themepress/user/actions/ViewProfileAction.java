/*
 * Web action that resolves a user's profile page inside a space. execute does nothing beyond
 * returning SUCCESS, so the lookup happens whenever getProfilePage is called, using the key and
 * user set through the setters.
 */
package com.bravelix.themepress.user.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.bravelix.core.actions.BravelixActionSupport;
import com.bravelix.core.confluence.Confluence;

public class ViewProfileAction extends BravelixActionSupport {

	protected String user;
	protected String key;

	@Override
	public String execute() throws Exception {
		return SUCCESS;
	}

	/**
	 * Falls back in steps: with no space for the key it returns the site home page; with no user,
	 * or no page titled with the user's full name, it returns the space home page.
	 */
	public AbstractPage getProfilePage() {
		Space space = Confluence.getSpace(getKey());
		if (space == null) {
			return Confluence.getSiteHomePage();
		}
		ConfluenceUser user = Confluence.getConfluenceUser(getUser());
		AbstractPage page = user == null ? null : Confluence.getPage(space,
				user.getFullName());
		return page == null ? Confluence.getSpaceHomePage(space) : page;
	}

	public String getKey() {
		return key;
	}

	public String getUser() {
		return user;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
