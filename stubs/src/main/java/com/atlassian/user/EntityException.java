/* Stand-in for the Confluence host: a failure of the user and group store, such as an unknown user or group. */
package com.atlassian.user;

public class EntityException extends Exception {

	public EntityException(String message) {
		super(message);
	}
}
