/* Stand-in for the Confluence host: a macro that could not produce its output. */
package com.atlassian.confluence.macro;

public class MacroExecutionException extends Exception {

	public MacroExecutionException(String message) {
		super(message);
	}

	public MacroExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
