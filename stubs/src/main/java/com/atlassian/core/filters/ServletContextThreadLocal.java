/* Stand-in for the Confluence host: the HTTP request that the current thread serves. */
package com.atlassian.core.filters;

import jakarta.servlet.http.HttpServletRequest;

public class ServletContextThreadLocal {

	private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();

	/** Null outside a request, as in a scheduled job. */
	public static HttpServletRequest getRequest() {
		return request.get();
	}

	/** The host sets it as a request comes in, and null to clear it once it is served. */
	public static void setRequest(HttpServletRequest aRequest) {
		request.set(aRequest);
	}
}
