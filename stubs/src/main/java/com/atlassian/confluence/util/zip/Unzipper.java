/* Stand-in for the Confluence host: extracts entries of a zip archive into a folder. */
package com.atlassian.confluence.util.zip;

import java.io.File;
import java.io.IOException;

public interface Unzipper {

	/** Gives the file or folder written, or null when the archive has no such entry. */
	File unzipFileInArchive(String fileName) throws IOException;
}
