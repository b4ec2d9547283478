/* Stand-in for the Confluence host: reads the entries of a zip archive from a stream. */
package com.atlassian.confluence.util.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StreamUnzipper {

	protected final InputStream stream;
	protected final File destination;
	protected List<ZipEntry> entries;

	public StreamUnzipper(InputStream stream, File destination) {
		this.stream = stream;
		this.destination = destination;
	}

	/** The stream can be read once: it is read and closed on the first call, later calls give the same list. */
	public List<ZipEntry> entries() throws IOException {
		if (entries == null) {
			List<ZipEntry> read = new ArrayList<>();
			try (ZipInputStream zip = new ZipInputStream(stream)) {
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					read.add(entry);
				}
			}
			entries = read;
		}
		return entries;
	}
}
