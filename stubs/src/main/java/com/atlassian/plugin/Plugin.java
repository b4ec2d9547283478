/* Stand-in for the Confluence host: an installed plug-in, with its modules and its resources. */
package com.atlassian.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Plugin {

	protected final String key;
	protected final String name;
	protected final ClassLoader classLoader;
	protected final List<Object> moduleDescriptors = new ArrayList<>();
	protected Date dateLoaded = new Date();

	/** A null class loader reads resources through the host's own. */
	public Plugin(String key, String name, ClassLoader classLoader) {
		this.key = key;
		this.name = name;
		this.classLoader = classLoader != null ? classLoader : Plugin.class.getClassLoader();
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public Date getDateLoaded() {
		return dateLoaded;
	}

	/** A resource of the plug-in's class path, by path with or without a leading slash; null if absent. */
	public InputStream getResourceAsStream(String path) {
		return path == null ? null : classLoader.getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
	}

	public List<Object> getModuleDescriptors() {
		return moduleDescriptors;
	}

	public void addModuleDescriptor(Object descriptor) {
		moduleDescriptors.add(descriptor);
	}
}
