/*
 * Serves the File a caller set through setRequestedResource as a download stream; subclasses
 * override getStreamForDownload to change where the bytes come from. setRequestedResource has to
 * be called before the download is served, because getStreamForDownload reads that field.
 */
package com.bravelix.themepress.support;

import com.atlassian.confluence.servlet.download.ServeAfterTransactionDownload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("deprecation")
public class ResourceDownloadStrategy extends ServeAfterTransactionDownload {

	/**
	 * Protected so subclasses can read it; it stays null until setRequestedResource is called.
	 */
	protected File requestedResource;

	@Override
	protected InputStream getStreamForDownload(
		HttpServletRequest request, HttpServletResponse response)
		throws IOException {
		return new FileInputStream(getRequestedResource());
	}

	@Override
	public boolean matches(String requestUri) {
		// Returns false for every request URI, so URI matching never selects this strategy.
		return false;
	}

	public File getRequestedResource() {
		return requestedResource;
	}

	public void setRequestedResource(File requestedResource) {
		this.requestedResource = requestedResource;
	}

}
