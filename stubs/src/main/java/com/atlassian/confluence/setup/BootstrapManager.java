/*
 * Stand-in for the Confluence host: the host's home folder (the system property confluence.home,
 * else a folder under the system temp dir), its file path properties, its version and whether
 * its setup is complete.
 */
package com.atlassian.confluence.setup;

import java.io.File;

public class BootstrapManager {

	/** The version this stand-in host stands for; the system property host.version replaces it. */
	public static final String DEFAULT_VERSION = "10.0.0";

	protected final File home;
	protected volatile boolean setupComplete = true;

	public BootstrapManager() {
		String configured = System.getProperty("confluence.home");
		home = configured != null ? new File(configured)
				: new File(System.getProperty("java.io.tmpdir"), "confluence-home");
		home.mkdirs();
	}

	public String getConfluenceHome() {
		return home.getAbsolutePath();
	}

	/**
	 * The folder a path property names, under the home folder: "webwork.multipart.saveDir" is the
	 * folder for uploads and temporary files. An unknown property gives null.
	 */
	public String getFilePathProperty(String name) {
		if ("webwork.multipart.saveDir".equals(name)) {
			File temp = new File(home, "temp");
			temp.mkdirs();
			return temp.getAbsolutePath();
		}
		return null;
	}

	public String getVersion() {
		return System.getProperty("host.version", DEFAULT_VERSION);
	}

	public boolean isSetupComplete() {
		return setupComplete;
	}
}
