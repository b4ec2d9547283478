/*
 * Holds one requested File and opens it for download. The default implementation reads directly
 * from disk, and subclasses override getStreamForDownload to read from elsewhere.
 */
package com.bravelix.themepress.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ResourceDownloadStrategy {
	protected File requestedResource;

	public ResourceDownloadStrategy(File requestedResource) {
		this.requestedResource = requestedResource;
	}

	/**
	 * FileInputStream throws FileNotFoundException when the file is missing or unreadable, and the
	 * caller must close the returned stream.
	 */
	public InputStream getStreamForDownload() throws FileNotFoundException {
		return new FileInputStream(getRequestedResource());
	}

	public File getRequestedResource() {
		return requestedResource;
	}
}
