/*
 * Stand-in for the Confluence host: calls, for each event, every @EventListener method of every
 * registered listener whose one parameter the event is an instance of, at once and on the
 * publishing thread. A listener of the older interface gets the events of the classes it names.
 * A listener that throws is logged and the others still run.
 */
package com.atlassian.event.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultEventPublisher implements EventPublisher {

	private static final Logger log = Logger.getLogger(DefaultEventPublisher.class.getName());

	private final List<Object> listeners = new CopyOnWriteArrayList<>();

	@Override
	public void publish(Object event) {
		if (event == null) {
			return;
		}
		for (Object listener : listeners) {
			if (listener instanceof com.atlassian.event.EventListener && event instanceof com.atlassian.event.Event) {
				legacy((com.atlassian.event.EventListener) listener, (com.atlassian.event.Event) event);
			}
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(listener, event);
					} catch (InvocationTargetException ex) {
						log.log(Level.WARNING, "Listener " + listener.getClass().getName() + " failed on "
								+ event.getClass().getSimpleName(), ex.getCause());
					} catch (IllegalAccessException ex) {
						log.log(Level.WARNING, "Listener method not accessible: " + method, ex);
					}
				}
			}
		}
	}

	protected void legacy(com.atlassian.event.EventListener listener, com.atlassian.event.Event event) {
		for (Class<?> handled : listener.getHandledEventClasses()) {
			if (handled.isInstance(event)) {
				try {
					listener.handleEvent(event);
				} catch (RuntimeException ex) {
					log.log(Level.WARNING, "Listener " + listener.getClass().getName() + " failed on "
							+ event.getClass().getSimpleName(), ex);
				}
				return;
			}
		}
	}

	@Override
	public void register(Object listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void unregister(Object listener) {
		listeners.remove(listener);
	}
}
