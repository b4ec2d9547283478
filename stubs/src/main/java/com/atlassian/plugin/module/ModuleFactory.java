/* Stand-in for the Confluence host: creates the object of a plug-in module from the class its descriptor names. */
package com.atlassian.plugin.module;

import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;

public interface ModuleFactory {

	<T> T createModule(String className, AbstractModuleDescriptor<T> descriptor);
}
