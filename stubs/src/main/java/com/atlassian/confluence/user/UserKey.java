/* Stand-in for the Confluence host: the stable key of a user. */
package com.atlassian.confluence.user;

public class UserKey {

	private final String key;

	public UserKey(String key) {
		this.key = key;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof UserKey && ((UserKey) other).key.equals(key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return key;
	}
}
