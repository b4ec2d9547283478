/* Stand-in for the Confluence host: the licence storage service could not be reached. */
package com.atlassian.upm.license.storage.lib;

public class PluginLicenseStoragePluginUnresolvedException extends Exception {

	public PluginLicenseStoragePluginUnresolvedException(String message) {
		super(message);
	}
}
