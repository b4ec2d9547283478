/* Stand-in for the Confluence host: a user of the site. */
package com.atlassian.user;

public interface User {

	String getName();

	String getFullName();

	String getEmail();
}
