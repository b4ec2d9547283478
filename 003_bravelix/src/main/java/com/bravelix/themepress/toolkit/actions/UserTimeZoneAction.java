/*
 * Struts action that changes the current user's time zone from a request parameter. The annotated
 * setter receives the value, execute validates it and looks up the matching TimeZone, then saves
 * it for the logged-in user and sets a result message.
 */
package com.bravelix.themepress.toolkit.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.TimeZone;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class UserTimeZoneAction extends ConfluenceActionSupport {

  protected String userTimeZone;

  // results

  protected String result;

  public String execute() throws Exception {
    if (!BravelixString.isSet(getUserTimeZone())) {
      addActionError("No timezone was provided.");
    }
    TimeZone timeZone = TimeZone.getInstance(getUserTimeZone());
    if (timeZone == null) {
      addActionError("No matching timezone was found.");
    }
    // Errors from both checks accumulate before this single test, so the ERROR result carries
    // every message found.
    if (hasActionErrors()) {
      return ERROR;
    }

    Confluence.setUserTimeZone(Confluence.getUser(), timeZone);
    setResult("Your time zone was changed.");
    return SUCCESS;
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

  /**
   * The annotation lets Struts bind the request parameter of this name into the field.
   */
  @StrutsParameter
  public void setUserTimeZone(String userTimeZone) {
    this.userTimeZone = userTimeZone;
  }

}
