/*
 * Sets the current user's Confluence time zone from the bound userTimeZone ID and reports a
 * confirmation message as the result. A missing ID and an ID with no matching zone are both
 * recorded as action errors before any change is made.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.TimeZone;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;

public class UserTimeZoneAction extends ConfluenceActionSupport {

    protected String userTimeZone;
    protected String result;

    public String execute() throws Exception {
	if (!BravelixString.isSet(getUserTimeZone())) {
	    addActionError("No timezone was provided.");
	}
	// Runs even when the ID is missing, so a blank value can add both errors.
	TimeZone timeZone = TimeZone.getInstance(getUserTimeZone());
	if (timeZone == null) {
	    addActionError("No matching timezone was found.");
	}
	// Errors are collected first so the user's setting is changed only when both checks pass.
	if (hasActionErrors()) {
	    return "error";
	}
	Confluence.setUserTimeZone(Confluence.getConfluenceUser(), timeZone);
	setResult("Your time zone was changed.");
	return "success";
    }

    public String getResult() {
	return result;
    }

    public void setResult(String result) {
	this.result = result;
    }

    public String getUserTimeZone() {
	return userTimeZone;
    }

    public void setUserTimeZone(String userTimeZone) {
	this.userTimeZone = userTimeZone;
    }
}
