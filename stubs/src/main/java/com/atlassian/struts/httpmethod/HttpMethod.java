/* Stand-in for the Confluence host: the HTTP methods an action method may be called with. */
package com.atlassian.struts.httpmethod;

public enum HttpMethod {
	/**
	 * Only GET and POST here; the real enum names more methods.
	 */
	GET, POST
}
