/* Stand-in for the Confluence host: published when a user likes a piece of content. */
package com.atlassian.confluence.event.events.like;

import com.atlassian.confluence.core.ContentEntityObject;

public class LikeCreatedEvent extends AbstractLikeEvent {

	public LikeCreatedEvent(Object source, ContentEntityObject content) {
		super(source, content);
	}
}
