/* Stand-in for the Confluence host: the content type of a file, from its name. */
package com.atlassian.renderer.util;

import java.io.File;
import java.net.URLConnection;

public class FileTypeUtil {

	public static String getContentType(String fileName) {
		String type = fileName == null ? null : URLConnection.guessContentTypeFromName(fileName.toLowerCase());
		return type == null ? "application/octet-stream" : type;
	}

	public static String getContentType(File file) {
		return getContentType(file.getName());
	}
}
