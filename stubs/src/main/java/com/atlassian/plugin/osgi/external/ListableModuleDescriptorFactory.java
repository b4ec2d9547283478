/* Stand-in for the Confluence host: makes the descriptors of the module types a plug-in adds, by element name. */
package com.atlassian.plugin.osgi.external;

import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;

public interface ListableModuleDescriptorFactory {

	boolean hasModuleDescriptor(String type);

	/** A new descriptor for a module element of that name, or null when the type is not this factory's. */
	AbstractModuleDescriptor<?> getModuleDescriptor(String type);
}
