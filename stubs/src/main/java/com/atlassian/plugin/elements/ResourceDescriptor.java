/* Stand-in for the Confluence host: a resource a plug-in module declares, by name and class-path location. */
package com.atlassian.plugin.elements;

public class ResourceDescriptor {

	protected final String type;
	protected final String name;
	protected final String location;

	public ResourceDescriptor(String type, String name, String location) {
		this.type = type;
		this.name = name;
		this.location = location;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}
}
