/* Stand-in for the Confluence host: published when a plug-in is enabled. */
package com.atlassian.confluence.event.events.plugin;

public class PluginEnableEvent extends PluginEvent {

	public PluginEnableEvent(Object source, String pluginKey) {
		super(source, pluginKey);
	}
}
