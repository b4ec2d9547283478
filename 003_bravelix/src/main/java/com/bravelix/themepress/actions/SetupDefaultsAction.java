/*
 * Runs the theme settings' default setup through the given transaction template. It answers
 * SUCCESS, or ERROR with the exception's message and a support notice added as action errors.
 */
package com.bravelix.themepress.actions;

import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.bravelix.themepress.settings.BravelixThemeSettings;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class SetupDefaultsAction extends BravelixActionSupport {

	protected TransactionTemplate transactionTemplate;

	// ========================================================================
	// Actions

	public String execute() throws Exception {
		try {
			// The template is whatever setTransactionTemplate received; if it was never set, null
			// is passed on to setupDefaults.
			BravelixThemeSettings.setupDefaults(getTransactionTemplate());
			return SUCCESS;
		} catch (Exception e) {
			// The exception itself is passed in the argument array alongside its message.
			addActionError(e.getMessage(), new Object[] { e });
			addActionError("Please open a ticket at "
					+ "<a href='http://support.vendor.example'>"
					+ "http://support.vendor.example</a> if you need further "
					+ "support.");
		}
		return ERROR;
	}

	// ========================================================================
	// Parameters

	public TransactionTemplate getTransactionTemplate() {
		return transactionTemplate;
	}

	@StrutsParameter
	public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
		this.transactionTemplate = transactionTemplate;
	}

}
