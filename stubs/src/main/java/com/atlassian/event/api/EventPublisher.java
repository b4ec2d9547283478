/* Stand-in for the Confluence host: hands each published event to the registered listeners. */
package com.atlassian.event.api;

public interface EventPublisher {

	void publish(Object event);

	void register(Object listener);

	void unregister(Object listener);
}
