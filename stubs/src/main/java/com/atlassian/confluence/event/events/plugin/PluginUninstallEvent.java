/* Stand-in for the Confluence host: published when a plug-in is uninstalled. */
package com.atlassian.confluence.event.events.plugin;

public class PluginUninstallEvent extends PluginEvent {

	public PluginUninstallEvent(Object source, String pluginKey) {
		super(source, pluginKey);
	}
}
