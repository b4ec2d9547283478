/*
 * Stand-in for the Confluence host: the base of actions about one page or blog post, named by the
 * request's pageId parameter. A user who may not view the page may not run the action.
 */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.spring.container.ContainerManager;

import java.util.HashMap;
import java.util.Map;

public class AbstractPageAction extends AbstractSpaceAction {

	protected PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");
	protected long pageId;
	protected AbstractPage page;

	public void setPageManager(PageManager pageManager) {
		this.pageManager = pageManager;
	}

	public long getPageId() {
		return pageId;
	}

	public void setPageId(long pageId) {
		this.pageId = pageId;
		this.page = null;
	}

	/** The page set on the action, else the one of the pageId. */
	public AbstractPage getPage() {
		if (page == null && pageId != 0) {
			page = pageManager.getAbstractPage(pageId);
		}
		return page;
	}

	public void setPage(AbstractPage page) {
		this.page = page;
	}

	/** The page's space, unless a key names another. */
	@Override
	public String getSpaceKey() {
		return key == null && getPage() != null ? getPage().getSpaceKey() : key;
	}

	/** What the action's views read: the page and its space. */
	public Map<String, Object> getContext() {
		Map<String, Object> context = new HashMap<>();
		context.put("page", getPage());
		context.put("space", getSpace());
		context.put("action", this);
		return context;
	}

	@Override
	public boolean isPermitted() {
		return getPage() == null ? super.isPermitted() : ((PermissionManager) ContainerManager.getComponent("permissionManager"))
				.hasPermission(getAuthenticatedUser(), Permission.VIEW, getPage());
	}
}
