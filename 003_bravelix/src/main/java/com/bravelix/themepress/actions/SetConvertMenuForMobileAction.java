/*
 * Stores the posted flag that turns off menu conversion for mobile on the current page's design
 * wrapper and answers with JSON success.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.confluence.Confluence;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

@SuppressWarnings("serial")
public class SetConvertMenuForMobileAction extends
		AbstractPageDesignActionSupport {
	protected boolean bravelixDoNotConvertForMobile;

	public String execute() throws Exception {
		// With no parameter the field stays false, so false is what reaches the wrapper.
		getPageWrapper()
				.setDoNotConvertForMobile(isBravelixDoNotConvertForMobile());
		return jsonSuccess();
	}

	public boolean isBravelixDoNotConvertForMobile() {
		return bravelixDoNotConvertForMobile;
	}

	@StrutsParameter
	public void setBravelixDoNotConvertForMobile(
			boolean bravelixDoNotConvertForMobile) {
		this.bravelixDoNotConvertForMobile = bravelixDoNotConvertForMobile;
	}

	@Override
	public void validate() {
		super.validate();
		// Edit permission on the page is checked after the parent's validation; without it an
		// action error is added.
		if (!Confluence.canEdit(getPage())) {
			addActionError(this
					.getText("bravelix.config.insufficient.permissions"));
		}
	}
}
