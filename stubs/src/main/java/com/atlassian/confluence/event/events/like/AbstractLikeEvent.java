/* Stand-in for the Confluence host: a user liked, or stopped liking, a piece of content. */
package com.atlassian.confluence.event.events.like;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;

public abstract class AbstractLikeEvent extends ConfluenceEvent {

	protected final ContentEntityObject content;

	protected AbstractLikeEvent(Object source, ContentEntityObject content) {
		super(source);
		this.content = content;
	}

	/** The page, blog post or comment that the like is on. */
	public ContentEntityObject getContent() {
		return content;
	}
}
