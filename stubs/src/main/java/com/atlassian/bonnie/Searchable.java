/* Stand-in for the Confluence host: something the site search finds (content of any kind). */
package com.atlassian.bonnie;

public interface Searchable {
}
