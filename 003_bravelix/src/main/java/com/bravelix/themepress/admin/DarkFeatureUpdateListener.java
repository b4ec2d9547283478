/*
 * Switches ThemePress render performance profiling on or off as the site dark feature
 * "com.bravelix.themepress.profiling" is enabled or disabled. Events for any other feature key are
 * ignored.
 */
package com.bravelix.themepress.admin;

import com.atlassian.confluence.event.events.admin.SiteDarkFeatureDisabledEvent;
import com.atlassian.confluence.event.events.admin.SiteDarkFeatureEnabledEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.bravelix.core.listeners.BravelixEventListener;
import com.bravelix.themepress.profiling.RenderPerformanceProfiling;

import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named
public class DarkFeatureUpdateListener extends BravelixEventListener {

	@Inject
	public DarkFeatureUpdateListener(@ConfluenceImport EventPublisher eventPublisher) {
		super(eventPublisher);
	}

	/**
	 * Turn off render profiling when the profiling dark feature is disabled
	 */
	@EventListener
	public void siteDarkFeatureDisabledEvent(SiteDarkFeatureDisabledEvent event) {
		// The constant is compared on the left, so an event with a null feature key simply does
		// not match instead of throwing.
		if ("com.bravelix.themepress.profiling".equals(event.getFeatureKey())) {
			RenderPerformanceProfiling.setPerformanceProfiling(false);
		}
	}

	/**
	 * Turn on render profiling when the profiling dark feature is enabled
	 */
	@EventListener
	public void siteDarkFeatureEnabledEvent(SiteDarkFeatureEnabledEvent event) {
		// Profiling is set only from these events, so its state follows the most recent enable or
		// disable event for this key.
		if ("com.bravelix.themepress.profiling".equals(event.getFeatureKey())) {
			RenderPerformanceProfiling.setPerformanceProfiling(true);
		}
	}
}
