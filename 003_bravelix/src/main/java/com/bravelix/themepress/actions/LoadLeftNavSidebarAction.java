/*
 * Serves the left navigation sidebar for a page; its only logic is a check in validate that adds
 * an error when the user cannot read the page.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.bravelix.core.confluence.Confluence;

public class LoadLeftNavSidebarAction extends AbstractPageAction {
	public String execute() throws Exception {
		return SUCCESS;
	}

	@Override
	public void validate() {
		super.validate();
		if (!Confluence.canRead(getPage())) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}
}
