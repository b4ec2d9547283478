/*
 * Records on the current page's design wrapper whether the fake layer is left out, then answers
 * with JSON success; only POST is accepted.
 */
package com.bravelix.themepress.actions;

import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

@SuppressWarnings("serial")
public class SetDoNotAddFakeLayerAction extends AbstractPageDesignActionSupport {
	protected boolean bravelixDoNotAddFakeLayer;

	@PermittedMethods(HttpMethod.POST)
	public String execute() throws Exception {
		// The value is whatever setBravelixDoNotAddFakeLayer received, or false if the request
		// carried no such parameter.
		getPageWrapper().setDoNotAddFakeLayer(isBravelixDoNotAddFakeLayer());
		return jsonSuccess();
	}

	public boolean isBravelixDoNotAddFakeLayer() {
		return bravelixDoNotAddFakeLayer;
	}

	@StrutsParameter
	public void setBravelixDoNotAddFakeLayer(boolean bravelixDoNotAddFakeLayer) {
		this.bravelixDoNotAddFakeLayer = bravelixDoNotAddFakeLayer;
	}

	@Override
	public void validate() {
		super.validate();
		// Users who may not edit the page are given an action error once the parent's validation
		// has run.
		if (!Confluence.canEdit(getPage())) {
			addActionError(this
					.getText("bravelix.config.insufficient.permissions"));
		}
	}
}
