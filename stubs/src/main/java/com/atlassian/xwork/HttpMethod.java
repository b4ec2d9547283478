/* Stand-in for the Confluence host: the HTTP methods an action method may be called with. */
package com.atlassian.xwork;

public enum HttpMethod {
	GET, POST
}
