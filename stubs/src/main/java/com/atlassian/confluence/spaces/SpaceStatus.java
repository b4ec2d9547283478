/* Stand-in for the Confluence host: whether a space is in use or archived. */
package com.atlassian.confluence.spaces;

public enum SpaceStatus {
	CURRENT, ARCHIVED
}
