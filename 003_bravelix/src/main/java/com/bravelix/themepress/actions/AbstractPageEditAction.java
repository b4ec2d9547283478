/*
 * Base for actions that change a page: validation adds an insufficient-permissions error when the
 * current user cannot edit the page.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.model.PageWrapper;

public abstract class AbstractPageEditAction extends ThemePressActionSupport {

	protected PageWrapper getPageWrapper() {
		return PageWrapper.get(getPage());
	}

	@Override
	public void validate() {
		super.validate();
		if (!Confluence.canEdit(getPage())) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}

}
