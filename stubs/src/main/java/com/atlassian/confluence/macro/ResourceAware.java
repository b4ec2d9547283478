/* Stand-in for the Confluence host: a macro told the path of its plug-in's resources. */
package com.atlassian.confluence.macro;

public interface ResourceAware {
	String getResourcePath();

	void setResourcePath(String resourcePath);
}
