/* Stand-in for the Confluence host: a resource a plug-in module declares, by name and class-path location. */
package com.atlassian.plugin.elements;

public class ResourceDescriptor {

	protected final String name;
	protected final String location;

	public ResourceDescriptor(String name, String location) {
		this.name = name;
		this.location = location;
	}

	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}
}
