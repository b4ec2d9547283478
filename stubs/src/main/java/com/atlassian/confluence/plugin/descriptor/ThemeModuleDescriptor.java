/* Stand-in for the Confluence host: a theme module of a plug-in, with its resources. */
package com.atlassian.confluence.plugin.descriptor;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.elements.ResourceDescriptor;

import java.util.ArrayList;
import java.util.List;

public class ThemeModuleDescriptor {

	protected final Plugin plugin;
	protected final String key;
	protected final String name;
	protected final List<ResourceDescriptor> resourceDescriptors = new ArrayList<>();

	public ThemeModuleDescriptor(Plugin plugin, String key, String name) {
		this.plugin = plugin;
		this.key = key;
		this.name = name;
	}

	public Plugin getPlugin() {
		return plugin;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	/** The plug-in key and the module key: "plugin.key:module-key". */
	public String getCompleteKey() {
		return plugin.getKey() + ":" + key;
	}

	public List<ResourceDescriptor> getResourceDescriptors() {
		return resourceDescriptors;
	}

	public void addResourceDescriptor(ResourceDescriptor descriptor) {
		resourceDescriptors.add(descriptor);
	}
}
