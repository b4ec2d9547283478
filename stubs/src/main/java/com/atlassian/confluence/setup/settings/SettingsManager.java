/* Stand-in for the Confluence host: keeps the site's global settings. */
package com.atlassian.confluence.setup.settings;

public class SettingsManager {

	protected Settings globalSettings = new Settings();

	public Settings getGlobalSettings() {
		return globalSettings;
	}
}
