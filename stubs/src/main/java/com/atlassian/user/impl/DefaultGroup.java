/* Stand-in for the Confluence host: a group of users, by its lower-case name. */
package com.atlassian.user.impl;

import com.atlassian.user.Group;

public class DefaultGroup implements Group {

	private final String name;

	public DefaultGroup(String name) {
		this.name = name.toLowerCase();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Group && ((Group) other).getName().equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
