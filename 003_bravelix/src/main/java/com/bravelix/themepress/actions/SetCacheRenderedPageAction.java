/*
 * Stores the posted do-not-cache-rendered-page flag on the current page's design wrapper and
 * answers with JSON success, accepting POST only.
 */
package com.bravelix.themepress.actions;

import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

@SuppressWarnings("serial")
public class SetCacheRenderedPageAction extends AbstractPageDesignActionSupport {
	protected boolean bravelixDoNotCacheRenderedPage;

	@PermittedMethods(HttpMethod.POST)
	public String execute() throws Exception {
		// If the parameter is absent, the primitive field keeps its default of false and that
		// value is stored.
		getPageWrapper().setDoNotCacheRenderedPage(
				isBravelixDoNotCacheRenderedPage());
		return jsonSuccess();
	}

	public boolean isBravelixDoNotCacheRenderedPage() {
		return bravelixDoNotCacheRenderedPage;
	}

	@StrutsParameter
	public void setBravelixDoNotCacheRenderedPage(
			boolean bravelixDoNotCacheRenderedPage) {
		this.bravelixDoNotCacheRenderedPage = bravelixDoNotCacheRenderedPage;
	}

	@Override
	public void validate() {
		super.validate();
		// After the parent's checks, a user who can't edit the page gets an action error.
		if (!Confluence.canEdit(getPage())) {
			addActionError(this
					.getText("bravelix.config.insufficient.permissions"));
		}
	}
}
