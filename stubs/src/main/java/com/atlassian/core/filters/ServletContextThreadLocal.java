/* Stand-in for the Confluence host: the HTTP request and response that the current thread serves. */
package com.atlassian.core.filters;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class ServletContextThreadLocal {

	private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();
	private static final ThreadLocal<HttpServletResponse> response = new ThreadLocal<>();

	/** Null outside a request, as in a scheduled job. */
	public static HttpServletRequest getRequest() {
		return request.get();
	}

	public static HttpServletResponse getResponse() {
		return response.get();
	}

	/** The host sets both as a request comes in, and nulls to clear them once it is served. */
	public static void setRequest(HttpServletRequest aRequest) {
		request.set(aRequest);
	}

	public static void setResponse(HttpServletResponse aResponse) {
		response.set(aResponse);
	}
}
