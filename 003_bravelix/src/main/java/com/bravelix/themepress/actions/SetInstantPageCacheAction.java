/*
 * Saves the posted cache-rendered-page flag on the current page's design wrapper and replies with
 * JSON success.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.confluence.Confluence;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

@SuppressWarnings("serial")
public class SetInstantPageCacheAction extends AbstractPageDesignActionSupport {

	protected boolean bravelixCacheRenderedPage;

	public String execute() throws Exception {
		// An absent parameter leaves the primitive field false, so false is stored.
		getPageWrapper().setCacheRenderedPage(isBravelixCacheRenderedPage());
		return jsonSuccess();
	}

	public boolean isBravelixCacheRenderedPage() {
		return bravelixCacheRenderedPage;
	}

	@StrutsParameter
	public void setBravelixCacheRenderedPage(boolean bravelixCacheRenderedPage) {
		this.bravelixCacheRenderedPage = bravelixCacheRenderedPage;
	}

	@Override
	public void validate() {
		super.validate();
		// A user without edit permission on the page gets an action error after the parent's
		// checks.
		if (!Confluence.canEdit(getPage())) {
			addActionError(this
					.getText("bravelix.config.insufficient.permissions"));
		}
	}
}
