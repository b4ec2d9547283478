/* Stand-in for the Confluence host: published when a page is saved as a new version. */
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;

public class PageUpdateEvent extends ConfluenceEvent {

	protected final AbstractPage page;

	public PageUpdateEvent(Object source, AbstractPage page) {
		super(source);
		this.page = page;
	}

	public AbstractPage getPage() {
		return page;
	}
}
