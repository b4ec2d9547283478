/* Stand-in for the Confluence host: gives the token a form must send back to prove it came from the site. */
package com.atlassian.struts.xsrf;

import jakarta.servlet.http.HttpServletRequest;

public interface XsrfTokenGenerator {

	String generateToken(HttpServletRequest request);
}
