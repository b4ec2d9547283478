/* Stand-in for the Confluence host: an event about a plug-in, by its key. */
package com.atlassian.confluence.event.events.plugin;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public abstract class PluginEvent extends ConfluenceEvent {

	protected final String pluginKey;

	protected PluginEvent(Object source, String pluginKey) {
		super(source);
		this.pluginKey = pluginKey;
	}

	public String getPluginKey() {
		return pluginKey;
	}
}
