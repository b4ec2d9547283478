/*
 * Turns the multi-level menu on or off for the current page by storing the posted flag on its
 * design wrapper, then answers with JSON success; POST only.
 */
package com.bravelix.themepress.actions;

import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

@SuppressWarnings("serial")
public class SetMultiLevelMenuAction extends AbstractPageDesignActionSupport {
	protected boolean bravelixMultiLevelMenu;

	@PermittedMethods(HttpMethod.POST)
	public String execute() throws Exception {
		// When the parameter is missing, the boolean field is still false, so the menu flag is
		// stored as false.
		getPageWrapper().setMultiLevelMenu(isBravelixMultiLevelMenu());
		return jsonSuccess();
	}

	public boolean isBravelixMultiLevelMenu() {
		return bravelixMultiLevelMenu;
	}

	@StrutsParameter
	public void setBravelixMultiLevelMenu(boolean bravelixMultiLevelMenu) {
		this.bravelixMultiLevelMenu = bravelixMultiLevelMenu;
	}

	@Override
	public void validate() {
		super.validate();
		// Edit rights on the page are checked after the parent's validation, and an action error
		// is added without them.
		if (!Confluence.canEdit(getPage())) {
			addActionError(this
					.getText("bravelix.config.insufficient.permissions"));
		}
	}
}
