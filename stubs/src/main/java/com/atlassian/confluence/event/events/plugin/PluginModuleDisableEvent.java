/* Stand-in for the Confluence host: published when a module of a plug-in is disabled. */
package com.atlassian.confluence.event.events.plugin;

public class PluginModuleDisableEvent extends PluginEvent {

	public PluginModuleDisableEvent(Object source, String pluginKey) {
		super(source, pluginKey);
	}
}
