/* Stand-in for the Confluence host: what the host hands a lifecycle module as it starts or stops. */
package com.atlassian.config.lifecycle;

public interface LifecycleContext {
}
