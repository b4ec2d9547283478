/*
 * Listens only for page creation and passes each newly created page to
 * BravelixThemeSettings.addArchitectSourceLabel.
 */
package com.bravelix.themepress.admin;

import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.event.Event;
import com.atlassian.event.EventListener;
import com.bravelix.themepress.settings.BravelixThemeSettings;

public class ArchitectSourceLabelListener implements EventListener {

    protected static Class<?>[] HANDLED_EVENTS = { PageCreateEvent.class };

    public Class<?>[] getHandledEventClasses() {
	return HANDLED_EVENTS;
    }

    public void handleEvent(Event event) {
	// The cast depends on HANDLED_EVENTS listing only PageCreateEvent, a page event.
	PageEvent pageEvent = (PageEvent) event;
	BravelixThemeSettings.addArchitectSourceLabel(pageEvent.getPage());
    }
}
