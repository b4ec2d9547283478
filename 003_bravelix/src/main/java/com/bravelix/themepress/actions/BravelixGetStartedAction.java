/*
 * An admin-only screen that needs a WebSudo session and accepts GET or POST. It returns ERROR when
 * ThemePress.getThemePressVanillaDemoSpace finds no space and SUCCESS otherwise, so the success
 * view appears only once that space exists.
 */
package com.bravelix.themepress.actions;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.themepress.util.ThemePress;

@WebSudoRequired
@AdminOnly
public class BravelixGetStartedAction extends BravelixActionSupport {
	@PermittedMethods({HttpMethod.GET, HttpMethod.POST})
	public String execute() throws Exception {
		Space space = ThemePress.getThemePressVanillaDemoSpace();
		if (space == null) {
			return ERROR;
		}
		
		return SUCCESS;
	}
}
