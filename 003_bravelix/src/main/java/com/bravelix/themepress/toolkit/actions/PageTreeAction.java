/*
 * Struts action whose execute returns SUCCESS and does nothing else; it exposes the action's page
 * as the tree root and a numeric tree id that the request binds through the annotated setter.
 */
package com.bravelix.themepress.toolkit.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.actions.AbstractPageAction;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class PageTreeAction extends AbstractPageAction {

	protected long treeId;

	public String execute() throws Exception {
		return SUCCESS;
	}

	public AbstractPage getRoot() {
		return getPage();
	}

	public long getTreeId() {
		return treeId;
	}

	@StrutsParameter
	public void setTreeId(long treeId) {
		this.treeId = treeId;
	}
}
