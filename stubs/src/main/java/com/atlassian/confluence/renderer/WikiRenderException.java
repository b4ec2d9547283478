/* Stand-in for the Confluence host: a failure turning wiki markup into storage format or HTML. */
package com.atlassian.confluence.renderer;

public class WikiRenderException extends RuntimeException {

	public WikiRenderException(String message, Throwable cause) {
		super(message, cause);
	}
}
