/* Stand-in for the Confluence host: extracts entries of a zip file on disk into a folder. */
package com.atlassian.confluence.util.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUnzipper implements Unzipper {

	protected final File zipFile;
	protected final File destination;

	public FileUnzipper(File zipFile, File destination) {
		this.zipFile = zipFile;
		this.destination = destination;
	}

	@Override
	public File unzipFileInArchive(String fileName) throws IOException {
		try (ZipFile zip = new ZipFile(zipFile)) {
			ZipEntry entry = zip.getEntry(fileName);
			if (entry == null) {
				return null;
			}
			File target = new File(destination, entry.getName());
			// An entry may not reach outside the destination folder ("../x", an absolute path).
			if (!target.getCanonicalPath().startsWith(destination.getCanonicalPath() + File.separator)) {
				throw new IOException("Zip entry outside the target folder: " + entry.getName());
			}
			if (entry.isDirectory()) {
				target.mkdirs();
				return target;
			}
			target.getParentFile().mkdirs();
			try (InputStream in = zip.getInputStream(entry)) {
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return target;
		}
	}
}
