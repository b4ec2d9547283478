/* Stand-in for the Confluence host: the site's dark features (switches by key); this host turns none on. */
package com.atlassian.confluence.setup.settings;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DarkFeatureManager {

	protected final Set<String> enabled = ConcurrentHashMap.newKeySet();

	public boolean isFeatureEnabled(String featureKey) {
		return featureKey != null && enabled.contains(featureKey);
	}
}
