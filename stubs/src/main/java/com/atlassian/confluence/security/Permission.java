/* Stand-in for the Confluence host: what a user may do with a space, a page or an attachment. */
package com.atlassian.confluence.security;

public enum Permission {
	VIEW, EDIT, REMOVE, ADMINISTER
}
