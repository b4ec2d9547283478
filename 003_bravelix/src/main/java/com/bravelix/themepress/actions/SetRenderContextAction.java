/*
 * Stores on the current page's design wrapper whether it renders in page context, taking the flag
 * from a POST parameter and answering with JSON success.
 */
package com.bravelix.themepress.actions;

import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

@SuppressWarnings("serial")
public class SetRenderContextAction extends AbstractPageDesignActionSupport {
	protected boolean bravelixRenderInPageContext;

	@PermittedMethods(HttpMethod.POST)
	public String execute() throws Exception {
		// A request without the parameter leaves the field at false, and that false is passed to
		// setRenderContext.
		getPageWrapper().setRenderContext(isBravelixRenderInPageContext());
		return jsonSuccess();
	}

	public boolean isBravelixRenderInPageContext() {
		return bravelixRenderInPageContext;
	}

	@StrutsParameter
	public void setBravelixRenderInPageContext(boolean bravelixRenderInPageContext) {
		this.bravelixRenderInPageContext = bravelixRenderInPageContext;
	}

	@Override
	public void validate() {
		super.validate();
		// After the parent's validation, an action error is added for any user who can't edit the
		// page.
		if (!Confluence.canEdit(getPage())) {
			addActionError(this
					.getText("bravelix.config.insufficient.permissions"));
		}
	}
}
