package com.bravelix.core.listeners;

import com.atlassian.event.api.EventPublisher;

/**
 * Base of the plug-in's event listeners: registers the listener with the host's event publisher
 * as it is made, so that its @EventListener methods receive the events of their parameter types,
 * and unregisters it when it is destroyed.
 */
public abstract class BravelixEventListener {

	protected final EventPublisher eventPublisher;

	/**
	 * A null publisher is allowed. The listener then gets no events, and destroy does nothing.
	 */
	protected BravelixEventListener(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
		if (eventPublisher != null)
			eventPublisher.register(this);
	}

	/**
	 * This unregisters the same object the constructor registered. Without it, the publisher keeps
	 * sending events to a destroyed listener.
	 */
	public void destroy() throws Exception {
		if (eventPublisher != null)
			eventPublisher.unregister(this);
	}
}
