/* Stand-in for the Confluence host: an event the host publishes, with the object it came from. */
package com.atlassian.confluence.event.events;

import com.atlassian.event.Event;

public abstract class ConfluenceEvent extends Event {

	protected final Object source;

	protected ConfluenceEvent(Object source) {
		this.source = source;
	}

	public Object getSource() {
		return source;
	}
}
