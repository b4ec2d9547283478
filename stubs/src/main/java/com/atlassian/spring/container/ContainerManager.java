/* Stand-in for the Confluence host: the registry of the host's components, by bean name. */
package com.atlassian.spring.container;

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

	/** The host registers each of its services here as it starts. */
	public static void registerComponent(String name, Object component) {
		components.put(name, component);
	}
}
