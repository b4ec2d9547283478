/* Stand-in for the Confluence host: shows what changed between two versions of content. */
package com.atlassian.confluence.diff;

import com.atlassian.confluence.core.ContentEntityObject;

public interface Differ {

	String diff(ContentEntityObject left, ContentEntityObject right) throws DiffException;
}
