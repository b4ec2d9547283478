/*
 * Decides whether developer-only web items are shown. Anonymous users are refused first.
 * Otherwise, the item is shown if a file named enable_bravelix_developer_mode exists, and failing
 * that the result of BravelixEmployeeTest decides. The static method is public, so other code can
 * run the same check without a web context.
 */
package com.bravelix.themepress.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.BravelixEmployeeTest;
import com.bravelix.core.util.BravelixFile;

public class BravelixDeveloperLicenseCondition extends BaseConfluenceCondition {
	// ------------------------------------------------------- STATIC METHODS

	public static boolean validDeveloperLicense() {
		// This check runs first, so neither the file nor the employee test can let an anonymous
		// user through.
		if (Confluence.isAnonymousUser())
			return false;
		if (secretFileFound())
			return true;
		return (BravelixEmployeeTest.isBravelixEmployee());
	}

	protected static boolean secretFileFound() {
		return BravelixFile.getBravelixFile("enable_bravelix_developer_mode")
				.exists();
	}

	// ------------------------------------------------------- CONDITION METHOD

	protected boolean shouldDisplay(WebInterfaceContext context) {
		return validDeveloperLicense();
	}
}
