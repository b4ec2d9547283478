/* Stand-in for the Confluence host: a user of the seed site, with name, full name and e-mail. */
package com.atlassian.confluence.user;

public class ConfluenceUserImpl implements ConfluenceUser {

	protected final String name;
	protected String fullName;
	protected String email;
	protected final UserKey key;

	public ConfluenceUserImpl(String name, String fullName, String email) {
		this.name = name;
		this.fullName = fullName;
		this.email = email;
		// Derives the key from the lowercased name, while the host gives each user a generated key
		// that does not depend on the name.
		this.key = new UserKey("key-" + name.toLowerCase());
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getFullName() {
		return fullName;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public UserKey getKey() {
		return key;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ConfluenceUser && ((ConfluenceUser) other).getKey().equals(key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
