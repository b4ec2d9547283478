/*
 * Stand-in for the Confluence host: the site's dark features (switches by key). Turning one on or
 * off publishes the matching site event.
 */
package com.atlassian.confluence.setup.settings;

import com.atlassian.confluence.event.events.admin.SiteDarkFeatureDisabledEvent;
import com.atlassian.confluence.event.events.admin.SiteDarkFeatureEnabledEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.spring.container.ContainerManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the enabled keys only in memory, so they are lost on restart, whereas the host stores site
 * dark features.
 */
public class DarkFeatureManager {

	protected final Set<String> enabled = ConcurrentHashMap.newKeySet();

	public boolean isFeatureEnabled(String featureKey) {
		return featureKey != null && enabled.contains(featureKey);
	}

	public void enableFeature(String featureKey) {
		if (enabled.add(featureKey)) {
			publish(new SiteDarkFeatureEnabledEvent(this, featureKey));
		}
	}

	public void disableFeature(String featureKey) {
		if (enabled.remove(featureKey)) {
			publish(new SiteDarkFeatureDisabledEvent(this, featureKey));
		}
	}

	protected void publish(Object event) {
		EventPublisher publisher = (EventPublisher) ContainerManager.getComponent("eventPublisher");
		if (publisher != null) {
			publisher.publish(event);
		}
	}
}
