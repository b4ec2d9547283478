/* Stand-in for the Confluence host: marks an event that the nodes of a cluster share. */
package com.atlassian.confluence.event.events.cluster;

public interface ClusterEvent {
}
