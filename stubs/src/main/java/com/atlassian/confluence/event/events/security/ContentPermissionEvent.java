/* Stand-in for the Confluence host: published when the restrictions on a piece of content change. */
package com.atlassian.confluence.event.events.security;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;

public class ContentPermissionEvent extends ConfluenceEvent {

	protected final ContentEntityObject content;

	public ContentPermissionEvent(Object source, ContentEntityObject content) {
		super(source);
		this.content = content;
	}

	public ContentEntityObject getContent() {
		return content;
	}
}
