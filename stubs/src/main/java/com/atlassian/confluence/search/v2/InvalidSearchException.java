/* Stand-in for the Confluence host: a search that cannot run. */
package com.atlassian.confluence.search.v2;

public class InvalidSearchException extends Exception {

	public InvalidSearchException(String message) {
		super(message);
	}
}
