/* Stand-in for the Confluence host: the base of the host's events, as its older listener interface receives them. */
package com.atlassian.event;

public abstract class Event {
}
