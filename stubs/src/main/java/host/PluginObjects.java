/*
 * Stand-in for the Confluence host: creates a plug-in's module descriptors and modules. A class is
 * built through its constructor with the most parameters, each filled with the host service of its
 * type (this object for the host container and module factory).
 */
package host;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.spring.container.ContainerManager;

import java.lang.reflect.Constructor;

public class PluginObjects implements HostContainer, ModuleFactory {

	public <T> T create(Class<T> type) {
		Constructor<?> chosen = null;
		for (Constructor<?> constructor : type.getConstructors()) {
			if (chosen == null || constructor.getParameterCount() > chosen.getParameterCount()) {
				chosen = constructor;
			}
		}
		if (chosen == null) {
			throw new PluginParseException("Class " + type.getName() + " has no public constructor");
		}
		Class<?>[] parameterTypes = chosen.getParameterTypes();
		Object[] arguments = new Object[parameterTypes.length];
		for (int i = 0; i < parameterTypes.length; i++) {
			arguments[i] = parameterTypes[i].isInstance(this) ? this : ContainerManager.getComponent(parameterTypes[i]);
			if (arguments[i] == null) {
				throw new PluginParseException("No host service of type " + parameterTypes[i].getName()
						+ " for " + type.getName());
			}
		}
		try {
			return type.cast(chosen.newInstance(arguments));
		} catch (ReflectiveOperationException e) {
			throw new PluginParseException("Cannot create " + type.getName(), e);
		}
	}

	/**
	 * Loads the class through the loader of the descriptor's plug-in, which loaded the descriptor. A module
	 * that names no class (one that only declares files, as an add-on's theme-press-plugin may) has no object.
	 */
	@SuppressWarnings("unchecked")
	public <T> T createModule(String className, AbstractModuleDescriptor<T> descriptor) {
		if (className == null) {
			return null;
		}
		try {
			return (T) create(Class.forName(className, true, descriptor.getClass().getClassLoader()));
		} catch (ClassNotFoundException e) {
			throw new PluginParseException("Module " + descriptor.getKey() + " names a missing class " + className, e);
		}
	}
}
