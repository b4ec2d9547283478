package com.bravelix.core.develop;

/**
 * Told each time a developer setting (developer mode, external location, caches) changes.
 */
public interface BravelixDeveloperSettingsListener {

	/**
	 * Called after the new value is stored. A RuntimeException thrown here is logged and the other
	 * listeners are still called.
	 */
	void externalDevelopmentModeSettingsChanged();
}
