package com.bravelix.themepress.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.bravelix.themepress.util.ThemePress;

/**
 * Checks that the Theme Press demo space exists.
 */
public class BravelixGetStartedAction extends ConfluenceActionSupport {

	/**
	 * The outcome is carried only by the result name; nothing is set on the action.
	 */
	public String execute() throws Exception {
		if (ThemePress.getThemePressDemoSpace() == null) {
			return ERROR;
		} else {
			return SUCCESS;
		}
	}

}
