/*
 * Accepts a POSTed time zone ID and checks that it is set and that Confluence resolves it to a
 * TimeZone. It then always records that changing the time zone is unsupported, so every path
 * through execute returns ERROR.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.util.BravelixString;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class UserTimeZoneAction extends BravelixActionSupport {

	protected String userTimeZone;
	protected String result;

	@PermittedMethods( { HttpMethod.POST })
	@Override
	public String execute() throws Exception {
		if (!BravelixString.isSet(this.getUserTimeZone())) {
			this.addActionError("No timezone was provided.");
		}

		// The lookup runs even when the ID was empty, because the check above only records an
		// error and does not return.
		TimeZone timeZoneBean =
			TimeZone.getInstance(this.getUserTimeZone());
		if (timeZoneBean == null) {
			this.addActionError("No matching timezone was found.");
		}
		// Both validation errors are collected before the method returns, so an empty ID can
		// report two messages.
		if (this.hasActionErrors()) {
			return ERROR;
		}

		// Changing the timezone is not supported
		this.addActionError("Changing timezone is not supported in Confluence 10.");

		return ERROR;
	}

	public String getResult() {
		return result;
	}

	@Override
	public void setResult(String result) {
		this.result = result;
	}

	public String getUserTimeZone() {
		return userTimeZone;
	}

	/**
	 * Lets the userTimeZone request parameter bind to this setter.
	 */
	@StrutsParameter
	public void setUserTimeZone(String userTimeZone) {
		this.userTimeZone = userTimeZone;
	}

}
