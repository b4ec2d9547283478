/* Stand-in for the Confluence host: a user as the host knows it, with a stable key. */
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public interface ConfluenceUser extends User {

	/** The user's key, which stays the same when the user is renamed. */
	UserKey getKey();

	default String getLowerName() {
		return getName() == null ? null : getName().toLowerCase();
	}
}
