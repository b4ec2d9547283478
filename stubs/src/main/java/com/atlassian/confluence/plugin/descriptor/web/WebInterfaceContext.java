/* Stand-in for the Confluence host: what a web item's condition is asked about: the page and space shown. */
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;

public interface WebInterfaceContext {

	/** Null when no page is shown. */
	AbstractPage getPage();

	/** The page's space, or the space shown; null on a site page. */
	Space getSpace();
}
