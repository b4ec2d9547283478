/*
 * Listens for space creation and, on each new space, runs the theme settings' architect-source
 * check.
 */
package com.bravelix.themepress.admin;

import com.atlassian.confluence.event.events.space.SpaceCreateEvent;
import com.atlassian.event.Event;
import com.atlassian.event.EventListener;
import com.bravelix.themepress.settings.BravelixThemeSettings;

/**
 * Ensures all spaces have architect sources whenever a space is created.
 */
public class ArchitectSourcesListener implements EventListener
{
	@SuppressWarnings("unchecked")
	protected static Class[] HANDLED_EVENTS =
			{ SpaceCreateEvent.class};

	public Class[] getHandledEventClasses()
	{
		return HANDLED_EVENTS;
	}

	/**
	 * The event itself is not read; every event delivered here triggers the same call.
	 */
	public void handleEvent(Event event) {
        BravelixThemeSettings.ensureSpacesHaveArchitectSources();
    }
}
