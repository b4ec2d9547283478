package com.bravelix.themepress.toolkit.actions;

import com.atlassian.confluence.user.actions.LoginAction;
import com.bravelix.core.util.BravelixString;

public class SimpleLoginAction extends LoginAction {

	/**
	 * Overriding the super class method to use a different result when the
	 * login destination is an outside URL.
	 */
	@Override
	public String execute() throws Exception {
		String result = super.execute();
		return SUCCESS.equals(result) && isOutsideDestination() ? "website" : result;
	}

	protected boolean isOutsideDestination() {
		return BravelixString.isSet(getOs_destination())
			&& getOs_destination().contains("://");
	}

}
