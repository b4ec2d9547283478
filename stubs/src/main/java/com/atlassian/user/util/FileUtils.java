/* Stand-in for the Confluence host: deleting a folder tree. */
package com.atlassian.user.util;

import java.io.File;

public class FileUtils {

	/** Deletes the folder with all it holds; gives false when something is left. */
	public static boolean deleteDir(File directory) {
		com.atlassian.core.util.FileUtils.recursiveDelete(directory);
		return !directory.exists();
	}
}
