/* Stand-in for the Confluence host: a plug-in's lifecycle module, started with the host and shut down with it. */
package com.atlassian.config.lifecycle;

public interface LifecycleItem {

	void startup(LifecycleContext context) throws Exception;

	void shutdown(LifecycleContext context) throws Exception;
}
