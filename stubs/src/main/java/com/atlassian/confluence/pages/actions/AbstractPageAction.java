/*
 * Stand-in for the Confluence host: the base of the host's actions on one page or blog post, named
 * by the request's "pageId" parameter. The page must be visible to the current user.
 */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.spring.container.ContainerManager;

public class AbstractPageAction extends AbstractSpaceAction {

	protected PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");
	protected long pageId;
	protected AbstractPage page;

	public void setPageId(long pageId) {
		this.pageId = pageId;
	}

	public long getPageId() {
		return pageId;
	}

	/** The page set on the action, else the current version of the page or blog post of the id; null when there is none. */
	public AbstractPage getPage() {
		if (page != null) {
			return page;
		}
		AbstractPage found = pageManager.getAbstractPage(pageId);
		return found == null ? null : (AbstractPage) found.getLatestVersion();
	}

	public void setPage(AbstractPage page) {
		this.page = page;
	}

	/** The page's space, else the space of the key. */
	@Override
	public Space getSpace() {
		AbstractPage page = getPage();
		return page != null ? page.getSpace() : super.getSpace();
	}

	@Override
	public boolean isPermitted() {
		AbstractPage page = getPage();
		return page == null ? super.isPermitted() : permissionManager().hasPermission(getAuthenticatedUser(), Permission.VIEW, page);
	}
}
