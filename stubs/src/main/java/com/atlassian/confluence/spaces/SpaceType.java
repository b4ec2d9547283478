/* Stand-in for the Confluence host: a site-wide space or a user's personal space. */
package com.atlassian.confluence.spaces;

public enum SpaceType {
	GLOBAL, PERSONAL;

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
