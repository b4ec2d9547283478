/* Stand-in for the Confluence host: published when a dark feature of the site is enabled. */
package com.atlassian.confluence.event.events.admin;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public class SiteDarkFeatureEnabledEvent extends ConfluenceEvent {

	protected final String featureKey;

	public SiteDarkFeatureEnabledEvent(Object source, String featureKey) {
		super(source);
		this.featureKey = featureKey;
	}

	public String getFeatureKey() {
		return featureKey;
	}
}
