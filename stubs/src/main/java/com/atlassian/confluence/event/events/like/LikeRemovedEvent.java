/* Stand-in for the Confluence host: published when a user takes back a like. */
package com.atlassian.confluence.event.events.like;

import com.atlassian.confluence.core.ContentEntityObject;

public class LikeRemovedEvent extends AbstractLikeEvent {

	public LikeRemovedEvent(Object source, ContentEntityObject content) {
		super(source, content);
	}
}
