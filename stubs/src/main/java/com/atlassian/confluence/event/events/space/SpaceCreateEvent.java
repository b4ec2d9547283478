/* Stand-in for the Confluence host: published when a space is created. */
package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.spaces.Space;

public class SpaceCreateEvent extends ConfluenceEvent {

	protected final Space space;

	public SpaceCreateEvent(Object source, Space space) {
		super(source);
		this.space = space;
	}

	public Space getSpace() {
		return space;
	}
}
