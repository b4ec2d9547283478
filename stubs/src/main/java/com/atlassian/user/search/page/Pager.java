/* Stand-in for the Confluence host: the results of a user or group query, read in order. */
package com.atlassian.user.search.page;

/**
 * This stub offers only iteration; the library's Pager also pages, with methods such as
 * getCurrentPage and nextPage.
 */
public interface Pager<T> extends Iterable<T> {
}
