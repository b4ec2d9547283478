/*
 * Runs the standard login and, when it succeeds with a destination that is a full URL, reports the
 * separate result "website" so the action mapping can send the user off-site.
 */
package com.bravelix.themepress.toolkit.actions;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.confluence.user.actions.LoginAction;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.util.BravelixString;

@AnonymousSiteAccess
public class SimpleLoginAction extends LoginAction {
    @Override
    @PermittedMethods(HttpMethod.POST)
    @AnonymousSiteAccess
    public String execute() throws Exception {
        String result = super.execute();
        // Failed or non-SUCCESS results pass through unchanged; only a successful login with an
        // outside destination is remapped.
        return SUCCESS.equals(result) && isOutsideDestination() ? "website" : result;
    }

    protected boolean isOutsideDestination() {
        return BravelixString.isSet(getOs_destination())
                && getOs_destination().contains("://");
    }
}
