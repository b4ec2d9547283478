/* Stand-in for the Confluence host: published when a plug-in installed in the background has started. */
package com.atlassian.confluence.event.events.plugin;

public class AsyncPluginInstallEvent extends PluginEvent {

	public AsyncPluginInstallEvent(Object source, String pluginKey) {
		super(source, pluginKey);
	}
}
