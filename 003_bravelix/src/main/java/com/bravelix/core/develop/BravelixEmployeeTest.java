package com.bravelix.core.develop;

/**
 * Tells whether the current user works for Bravelix, which grants the developer licence
 * (BravelixDeveloperLicenseCondition). The host keeps no record of who is staff, and a licence
 * may not be granted by anything a user can set, such as an e-mail address, so no user is.
 */
public class BravelixEmployeeTest {

	public static boolean isBravelixEmployee() {
		// Always false, so this test never grants the developer licence.
		return false;
	}
}
