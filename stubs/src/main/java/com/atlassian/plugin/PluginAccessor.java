/*
 * Stand-in for the Confluence host: the installed plug-ins and which of them are enabled.
 * Installing and enabling publish the matching plug-in events.
 */
package com.atlassian.plugin;

import com.atlassian.confluence.event.events.plugin.PluginEnableEvent;
import com.atlassian.confluence.event.events.plugin.PluginInstallEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.spring.container.ContainerManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PluginAccessor {

	protected final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
	protected final Set<String> enabled = ConcurrentHashMap.newKeySet();

	/** Installs the plug-in and enables it; the install event comes once its modules are available. */
	public void installPlugin(Plugin plugin) {
		plugins.put(plugin.getKey(), plugin);
		enablePlugin(plugin.getKey());
		publish(new PluginInstallEvent(this, plugin.getKey()));
	}

	public void enablePlugin(String key) {
		if (plugins.containsKey(key) && enabled.add(key)) {
			publish(new PluginEnableEvent(this, key));
		}
	}

	public Plugin getPlugin(String key) {
		return key == null ? null : plugins.get(key);
	}

	public boolean isPluginEnabled(String key) {
		return key != null && enabled.contains(key);
	}

	public List<Plugin> getEnabledPlugins() {
		List<Plugin> found = new ArrayList<>();
		for (Plugin plugin : plugins.values()) {
			if (enabled.contains(plugin.getKey())) {
				found.add(plugin);
			}
		}
		return found;
	}

	/** The resource from the first enabled plug-in that holds it, else from the host's class path. */
	public InputStream getDynamicResourceAsStream(String path) {
		for (Plugin plugin : getEnabledPlugins()) {
			InputStream in = plugin.getResourceAsStream(path);
			if (in != null) {
				return in;
			}
		}
		return new Plugin(null, null, null).getResourceAsStream(path);
	}

	protected void publish(Object event) {
		EventPublisher publisher = (EventPublisher) ContainerManager.getComponent("eventPublisher");
		if (publisher != null) {
			publisher.publish(event);
		}
	}
}
