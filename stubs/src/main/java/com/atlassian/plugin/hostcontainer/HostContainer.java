/* Stand-in for the Confluence host: creates plug-in objects, filling their constructors with host services. */
package com.atlassian.plugin.hostcontainer;

public interface HostContainer {

	<T> T create(Class<T> type);
}
