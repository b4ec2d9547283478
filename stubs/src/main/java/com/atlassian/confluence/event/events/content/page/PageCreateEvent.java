/* Stand-in for the Confluence host: published when a page is created. */
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.Page;

public class PageCreateEvent extends ConfluenceEvent {

	protected final Page page;

	public PageCreateEvent(Object source, Page page) {
		super(source);
		this.page = page;
	}

	public Page getPage() {
		return page;
	}
}
