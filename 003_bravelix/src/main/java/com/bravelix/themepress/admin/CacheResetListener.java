/*
 * Resets ThemePress caches whenever a plug-in is installed, whether the event is delivered
 * synchronously or asynchronously, and once more when this listener is destroyed.
 */
package com.bravelix.themepress.admin;

import com.atlassian.confluence.event.events.plugin.AsyncPluginInstallEvent;
import com.atlassian.confluence.event.events.plugin.PluginInstallEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.bravelix.core.listeners.BravelixEventListener;
import com.bravelix.themepress.util.ThemePress;

import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named
public class CacheResetListener extends BravelixEventListener {

	@Inject
	public CacheResetListener(@ConfluenceImport EventPublisher eventPublisher) {
		super(eventPublisher);
	}

	/**
	 * Both event types are handled, so caches are reset whichever install event Confluence
	 * publishes.
	 */
	@EventListener
	public void pluginInstallEvent(AsyncPluginInstallEvent event) {
		handleEvent();
	}

	@EventListener
	public void pluginInstallEvent(PluginInstallEvent event) {
		handleEvent();
	}

	/**
	 * Resets the caches when this listener is destroyed.
	 */
	@Override
	public void destroy() throws Exception {
		// The base class teardown runs before the caches are reset.
		super.destroy();
		ThemePress.resetCaches();
	}

	private void handleEvent() {
		ThemePress.resetCaches();
	}

}
