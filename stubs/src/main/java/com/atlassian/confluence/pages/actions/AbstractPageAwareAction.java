/*
 * Stand-in for the Confluence host: the base of actions that read one page or blog post, named by
 * the request's pageId parameter. A user who may not view the page may not run the action.
 */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;

public class AbstractPageAwareAction extends ConfluenceActionSupport {

	protected UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
	protected long pageId;

	public void setUserAccessor(UserAccessor userAccessor) {
		this.userAccessor = userAccessor;
	}

	public long getPageId() {
		return pageId;
	}

	public void setPageId(long pageId) {
		this.pageId = pageId;
	}

	public AbstractPage getPage() {
		return ((PageManager) ContainerManager.getComponent("pageManager")).getAbstractPage(pageId);
	}

	public String getSpaceKey() {
		return getPage() == null ? null : getPage().getSpaceKey();
	}

	@Override
	public boolean isPermitted() {
		return getPage() != null && ((PermissionManager) ContainerManager.getComponent("permissionManager"))
				.hasPermission(getAuthenticatedUser(), Permission.VIEW, getPage());
	}
}
