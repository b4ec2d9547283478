/*
 * Passes every newly created page to BravelixThemeSettings.addArchitectSourceLabel when a
 * page-create event arrives.
 */
package com.bravelix.themepress.admin;

import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.bravelix.core.listeners.BravelixEventListener;
import com.bravelix.themepress.settings.BravelixThemeSettings;

import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named
public class ArchitectSourceLabelListener extends BravelixEventListener {

	@Inject
	public ArchitectSourceLabelListener(@ConfluenceImport EventPublisher eventPublisher) {
		super(eventPublisher);
	}

	@EventListener
	public void pageCreateEvent(PageCreateEvent event) {
		// Runs for every created page. Any filtering by page or space is left to
		// addArchitectSourceLabel.
		BravelixThemeSettings.addArchitectSourceLabel(event.getPage());
	}
}
