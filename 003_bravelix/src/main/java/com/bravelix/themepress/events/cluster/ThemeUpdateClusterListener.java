/*
 * Reloads themes through ThemePlugin when another cluster node reports a theme update. Events
 * raised on this node reach handleLocalEvent and are ignored. Events from other nodes arrive
 * wrapped in a ClusterEventWrapper and are unwrapped and type-checked in handleRemoteEvent.
 */
package com.bravelix.themepress.events.cluster;

import com.atlassian.confluence.event.events.cluster.ClusterEventWrapper;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.bravelix.core.listeners.BravelixEventListener;
import com.bravelix.themepress.settings.ThemePlugin;

import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named
public class ThemeUpdateClusterListener extends BravelixEventListener {
	
	@Inject
	public ThemeUpdateClusterListener(
		@ConfluenceImport EventPublisher eventPublisher
	) {
		super(eventPublisher);
	}

	/**
	 * Not used.
	 */
	@EventListener
	public void handleLocalEvent(ThemeUpdateClusterEvent event) {}

	/**
	 * Reloads the themes when a theme update arrives from another cluster node.
	 */
	@EventListener
	public void handleRemoteEvent(ClusterEventWrapper wrapper) {
		// The wrapper can carry any cluster event, so only theme updates trigger a reload.
		if (wrapper.getEvent() instanceof ThemeUpdateClusterEvent) {
			ThemePlugin.reloadThemes();
		}
	}
}
