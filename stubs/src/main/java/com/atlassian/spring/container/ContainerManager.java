/* Stand-in for the Confluence host: the registry of the host's components, by bean name. */
package com.atlassian.spring.container;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContainerManager {

	private static final Map<String, Object> components = new ConcurrentHashMap<>();

	public static Object getComponent(String name) {
		return components.get(name);
	}

	/** The first registered component of that type, or null. */
	public static <T> T getComponent(Class<T> type) {
		for (Object component : components.values()) {
			if (type.isInstance(component)) {
				return type.cast(component);
			}
		}
		return null;
	}

	/** Every component by its bean name, as the launcher hands them to the plug-in's Spring context. */
	public static Map<String, Object> getComponents() {
		return Map.copyOf(components);
	}

	/**
	 * Hands the object the host's components by name: each public one-argument setter setX is given
	 * the component named x, when there is one of the setter's type.
	 */
	public static void autowireComponent(Object object) {
		for (Method setter : object.getClass().getMethods()) {
			String name = setter.getName();
			if (name.length() > 3 && name.startsWith("set") && setter.getParameterCount() == 1) {
				Object component = components.get(Character.toLowerCase(name.charAt(3)) + name.substring(4));
				if (setter.getParameterTypes()[0].isInstance(component)) {
					try {
						setter.invoke(object, component);
					} catch (ReflectiveOperationException ex) {
						throw new IllegalStateException("Cannot set " + name + " on " + object.getClass().getName(), ex);
					}
				}
			}
		}
	}

	/** The host registers each of its services here as it starts. */
	public static void registerComponent(String name, Object component) {
		components.put(name, component);
	}
}
