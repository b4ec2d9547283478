package com.bravelix.core.comalaworkflowsservice;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;

/**
 * Published by the workflow add-on when it publishes a page.
 */
public class PagePublishedEvent extends ConfluenceEvent {

	protected final AbstractPage page;

	/**
	 * The page may be a page or a blog post; it is kept as given, with no null check.
	 */
	public PagePublishedEvent(Object source, AbstractPage page) {
		super(source);
		this.page = page;
	}

	public AbstractPage getPage() {
		return page;
	}
}
