/* Stand-in for the Confluence host: published when a module of a plug-in is enabled. */
package com.atlassian.confluence.event.events.plugin;

public class PluginModuleEnableEvent extends PluginEvent {

	public PluginModuleEnableEvent(Object source, String pluginKey) {
		super(source, pluginKey);
	}
}
