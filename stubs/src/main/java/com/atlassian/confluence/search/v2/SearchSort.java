/* Stand-in for the Confluence host: the order of search results. */
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.Comparator;

public interface SearchSort extends Comparator<ContentEntityObject> {
}
