/* Stand-in for the Confluence host: where a web item is being shown, the space and the page being viewed. */
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;

public class WebInterfaceContext {

	protected final Space space;
	protected final AbstractPage page;

	public WebInterfaceContext(Space space, AbstractPage page) {
		this.space = space;
		this.page = page;
	}

	public AbstractPage getPage() {
		return page;
	}

	/** The space given, else the page's space; null outside any space. */
	public Space getSpace() {
		return space != null ? space : page != null ? page.getSpace() : null;
	}
}
