/*
 * Stand-in for the Confluence host: the descriptor of one module of a plug-in, read from the module's
 * element (its key and class); the host enables and disables it, and subclasses create the module.
 */
package com.atlassian.plugin.descriptors;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.Element;
import com.atlassian.plugin.module.ModuleFactory;

public abstract class AbstractModuleDescriptor<T> {

	protected final ModuleFactory moduleFactory;
	protected Plugin plugin;
	protected String key;
	protected String moduleClassName;
	protected boolean enabled;

	protected AbstractModuleDescriptor(ModuleFactory moduleFactory) {
		this.moduleFactory = moduleFactory;
	}

	/** Reads the module's key (required) and class name from its element. */
	public void init(Plugin plugin, Element element) throws PluginParseException {
		String key = element.attributeValue("key");
		if (key == null || key.isBlank()) {
			throw new PluginParseException("A module of plug-in " + (plugin == null ? null : plugin.getKey())
					+ " has no key");
		}
		this.plugin = plugin;
		this.key = key;
		this.moduleClassName = element.attributeValue("class");
	}

	public void enabled() {
		enabled = true;
	}

	public void disabled() {
		enabled = false;
	}

	public abstract T getModule();

	public String getKey() {
		return key;
	}

	public String getModuleClassName() {
		return moduleClassName;
	}
}
