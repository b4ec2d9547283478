/*
 * Streams a requested resource from the plugin's bundled resources rather than from the file
 * system, reusing the path of the wrapped File as the resource name.
 */
package com.bravelix.themepress.support;

import com.bravelix.core.theme.ThemeResourceServlet;

import java.io.File;
import java.io.InputStream;

public class PluginResourceDownloadStrategy extends ResourceDownloadStrategy {
	public PluginResourceDownloadStrategy(File requestedResource) {
		super(requestedResource);
	}

	@Override
	public InputStream getStreamForDownload() {
		// Backslashes become forward slashes, so a path built on Windows such as "theme\css\a.css"
		// is looked up as "theme/css/a.css".
		String path = getRequestedResource().getPath().replace("\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
		return ThemeResourceServlet.getZenPlugin().getResourceAsStream(path);
	}
}
