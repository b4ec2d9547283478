/* Stand-in for the Confluence host: the older listener interface; it gets the events of the classes it names. */
package com.atlassian.event;

public interface EventListener {

	Class[] getHandledEventClasses();

	void handleEvent(Event event);
}
