/* Stand-in for the Confluence host: published when a plug-in is disabled. */
package com.atlassian.confluence.event.events.plugin;

public class PluginDisableEvent extends PluginEvent {

	public PluginDisableEvent(Object source, String pluginKey) {
		super(source, pluginKey);
	}
}
