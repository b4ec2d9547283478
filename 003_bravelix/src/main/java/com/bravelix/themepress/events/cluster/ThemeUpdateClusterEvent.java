/*
 * Carries only its source; as a ClusterEvent it is relayed to other cluster nodes, where
 * ThemeUpdateClusterListener reloads themes.
 */
package com.bravelix.themepress.events.cluster;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.cluster.ClusterEvent;

public class ThemeUpdateClusterEvent 
	extends ConfluenceEvent implements ClusterEvent {
	
	public ThemeUpdateClusterEvent(Object src) {
		super(src);
	}
}
