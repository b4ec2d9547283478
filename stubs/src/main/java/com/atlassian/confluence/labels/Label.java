/* Stand-in for the Confluence host: a label, by its lower-case name, in the global or the team namespace. */
package com.atlassian.confluence.labels;

import com.atlassian.confluence.core.ConfluenceEntityObject;

public class Label extends ConfluenceEntityObject {

	public static final String GLOBAL = "global";
	public static final String TEAM = "team";

	protected final String name;
	protected final String namespace;

	public Label(String name) {
		this(name, GLOBAL);
	}

	public Label(String name, String namespace) {
		this.name = name.trim().toLowerCase();
		this.namespace = namespace;
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Label && ((Label) other).name.equals(name)
				&& ((Label) other).namespace.equals(namespace);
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
