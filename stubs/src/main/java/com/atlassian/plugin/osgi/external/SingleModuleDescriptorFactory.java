/* Stand-in for the Confluence host: a module descriptor factory for one module type, by element name. */
package com.atlassian.plugin.osgi.external;

import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.hostcontainer.HostContainer;

public class SingleModuleDescriptorFactory<T extends AbstractModuleDescriptor<?>>
		implements ListableModuleDescriptorFactory {

	protected final HostContainer hostContainer;
	protected final String type;
	protected final Class<T> descriptorClass;

	public SingleModuleDescriptorFactory(HostContainer hostContainer, String type, Class<T> descriptorClass) {
		this.hostContainer = hostContainer;
		this.type = type;
		this.descriptorClass = descriptorClass;
	}

	public boolean hasModuleDescriptor(String type) {
		return this.type.equals(type);
	}

	public T getModuleDescriptor(String type) {
		return hasModuleDescriptor(type) ? hostContainer.create(descriptorClass) : null;
	}
}
