/*
 * Opens a download stream from the plugin's own resources rather than the filesystem, using the
 * inherited requested File only to carry the resource path.
 */
package com.bravelix.themepress.support;

import com.bravelix.core.theme.ThemeResourceServlet;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PluginResourceDownloadStrategy extends ResourceDownloadStrategy {

	@Override
	protected InputStream getStreamForDownload(
		HttpServletRequest request, HttpServletResponse response)
		throws IOException {
		// Backslashes become forward slashes, so a path such as theme\img\a.png is looked up as
		// theme/img/a.png.
		String path = getRequestedResource().getPath().replace("\\", "/");
		return ThemeResourceServlet.getZenPlugin().getResourceAsStream(path);
	}

}
