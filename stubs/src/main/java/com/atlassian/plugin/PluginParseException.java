/* Stand-in for the Confluence host: a plug-in's descriptor holds a module the host cannot read or create. */
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {

	public PluginParseException(String message) {
		super(message);
	}

	public PluginParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
