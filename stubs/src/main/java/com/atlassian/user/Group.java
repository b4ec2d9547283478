/* Stand-in for the Confluence host: a group of users, by name. */
package com.atlassian.user;

public interface Group {

	String getName();
}
