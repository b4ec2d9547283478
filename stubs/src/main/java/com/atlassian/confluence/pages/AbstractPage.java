/* Stand-in for the Confluence host: a page or a blog post. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public abstract class AbstractPage extends ContentEntityObject {
}
