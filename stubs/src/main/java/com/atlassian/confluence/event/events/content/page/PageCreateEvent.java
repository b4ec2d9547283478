/* Stand-in for the Confluence host: published when a page is created. */
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;

public class PageCreateEvent extends ConfluenceEvent {

	protected final AbstractPage page;

	public PageCreateEvent(Object source, AbstractPage page) {
		super(source);
		this.page = page;
	}

	public AbstractPage getPage() {
		return page;
	}
}
