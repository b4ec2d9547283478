/* Stand-in for the Confluence host: published when a plug-in is installed. */
package com.atlassian.confluence.event.events.plugin;

public class PluginInstallEvent extends PluginEvent {

	public PluginInstallEvent(Object source, String pluginKey) {
		super(source, pluginKey);
	}
}
