/* Stand-in for the Confluence host: gives plug-ins their settings. */
package com.atlassian.sal.api.pluginsettings;

public class PluginSettingsFactory {

	protected final PluginSettings globalSettings = new PluginSettings();

	public PluginSettings createGlobalSettings() {
		return globalSettings;
	}
}
