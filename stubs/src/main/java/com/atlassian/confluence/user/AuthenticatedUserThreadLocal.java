/* Stand-in for the Confluence host: the user the current request runs as; null for an anonymous user. */
package com.atlassian.confluence.user;

public class AuthenticatedUserThreadLocal {

	private static final ThreadLocal<ConfluenceUser> current = new ThreadLocal<>();

	public static ConfluenceUser get() {
		return current.get();
	}

	/** The host sets the user when a request starts; null makes the thread anonymous. */
	public static void set(ConfluenceUser user) {
		if (user == null) {
			current.remove();
		} else {
			current.set(user);
		}
	}
}
