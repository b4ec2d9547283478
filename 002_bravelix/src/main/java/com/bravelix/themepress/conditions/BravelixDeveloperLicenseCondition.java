/*
 * Decides whether developer-only web items show: anonymous users never qualify, a developer-mode
 * marker file in the Bravelix home area admits every signed-in user, and otherwise only users
 * whose email ends with the fixed developer domain pass. shouldDisplay just calls the static
 * check, so other code can use it without a web context.
 */
package com.bravelix.themepress.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;

import java.io.File;

public class BravelixDeveloperLicenseCondition extends BaseConfluenceCondition {

	/**
	 * Is a valid Developer license in place for a staff member?
	 */
	public static boolean validDeveloperLicense() {
		if (Confluence.isAnonymousUser()) {
			return false;
		} else if (BravelixDeveloperLicenseCondition.secretFileFound()) {
			return true;
		} else {
			// A null user or an unset email short-circuits to false before endsWith runs.
			return Confluence.getConfluenceUser() != null
					&& BravelixString.isSet(Confluence.getConfluenceUser()
							.getEmail())
					&& Confluence.getConfluenceUser().getEmail()
							.endsWith("@developer.example");
		}
	}

	protected static boolean secretFileFound() {
		File developerFile = BravelixFile.getBravelixFile("enable_bravelix_developer_mode");
		return developerFile.exists();
	}

	protected boolean shouldDisplay(WebInterfaceContext context) {
		return validDeveloperLicense();
	}
}
