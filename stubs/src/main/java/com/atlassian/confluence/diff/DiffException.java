/* Stand-in for the Confluence host: two versions of content that could not be compared. */
package com.atlassian.confluence.diff;

public class DiffException extends Exception {

	public DiffException(String message) {
		super(message);
	}
}
