/* Stand-in for the Confluence host: the HTTP methods an action may permit. */
package com.atlassian.struts.httpmethod;

public enum HttpMethod {
	GET, POST
}
