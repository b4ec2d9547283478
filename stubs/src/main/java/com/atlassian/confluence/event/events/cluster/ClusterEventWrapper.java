/*
 * Stand-in for the Confluence host: a cluster event as it arrives from another node. The host is
 * a single node, so it delivers cluster events locally and never receives wrapped ones.
 */
package com.atlassian.confluence.event.events.cluster;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public class ClusterEventWrapper extends ConfluenceEvent {

	protected final ClusterEvent event;

	public ClusterEventWrapper(Object source, ClusterEvent event) {
		super(source);
		this.event = event;
	}

	public ClusterEvent getEvent() {
		return event;
	}
}
