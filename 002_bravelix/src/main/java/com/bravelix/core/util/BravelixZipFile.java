/*
 * Extracts a zip archive into a target directory. getEntries lists the archive once through a
 * stream reader, skipping version-control and macOS metadata folders, and caches the list;
 * extractAll then extracts each listed name with a separate file-based unzipper. Both readers are
 * built lazily on first use and reused.
 */
package com.bravelix.core.util;

import com.atlassian.confluence.util.zip.FileUnzipper;
import com.atlassian.confluence.util.zip.StreamUnzipper;
import com.atlassian.confluence.util.zip.Unzipper;
import com.atlassian.core.util.FileUtils;
import com.bravelix.core.log.BravelixLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;

public class BravelixZipFile {

	/**
	 * Zips a whole directory; needs no instance and touches no instance state.
	 */
	public static void createZipFile(File sourceDirectory, File zipFile)
			throws Exception {
		FileUtils.createZipFile(sourceDirectory, zipFile);
	}

	protected File zipFile;
	protected File targetDirectory;
	/**
	 * Null until the first getEntries call, then reused by later calls.
	 */
	protected List<ZipEntry> entries;
	protected List<ZipEntry> rootEntries;
	// Streamer used for streaming the unzipping. Used for reading the entries.
	StreamUnzipper streamer;
	// Used to extract the entries from the zip file.
	Unzipper unzipper;

	/**
	 * The archive's own folder becomes the target; its existing contents, zip file included, are
	 * kept.
	 */
	public BravelixZipFile(File zipFile) throws IOException {
		this.zipFile = zipFile;
		this.targetDirectory = new File(zipFile.getParent());
	}

	public BravelixZipFile(File zipFile, File targetDirectory) throws IOException {
		this.zipFile = zipFile;
		setTargetDirectory(targetDirectory);
	}

	/**
	 * Extracts all files to the extraction location
	 */
	public void extractAll() throws IOException {
		BravelixLog.log("Extracting all files for theme plug-in "
				+ getZipFile().getName());
		// A failure while listing is only logged and yields an empty list, so nothing is extracted
		// and the listing error does not reach the caller.
		for (ZipEntry entry : getEntries()) {
			getUnzipper().unzipFileInArchive(entry.getName());
		}
	}

	public long getCheckSum() throws IOException {
		return BravelixFile.getCheckSum(getZipFile());
	}

	public List<ZipEntry> getEntries() {
		if (entries == null) {
			try {
				// The field is set before reading, so a failure partway leaves it holding the
				// entries read so far, and later calls return those without retrying.
				entries = new ArrayList<ZipEntry>();
				for (ZipEntry entry : getStreamUnzipper().entries()) {
					// Skip over Subversion and macOS metadata folders
					if (!entry.getName().contains(".svn") && !entry.getName().contains("__MACOSX")) {
						entries.add(entry);
					}
				}
			} catch (Exception e) {
				BravelixLog.logError(
						"Failed to read entries in zip file: "
								+ getZipFile().getName(), e);
				return new ArrayList<ZipEntry>();
			}
		}
		return entries;
	}

	public String getFileName() {
		return getZipFile().getName();
	}

	protected StreamUnzipper getStreamUnzipper() throws FileNotFoundException {
		if (streamer == null) {
			streamer = new StreamUnzipper(new BufferedInputStream(
					new FileInputStream(getZipFile())), getTargetDirectory());
		}
		return streamer;
	}

	public File getTargetDirectory() {
		return targetDirectory;
	}

	protected Unzipper getUnzipper() {
		if (unzipper == null) {
			// Reads the archive by file, separately from the stream used for listing.
			unzipper = new FileUnzipper(getZipFile(), getTargetDirectory());
		}
		return unzipper;
	}

	public File getZipFile() {
		return zipFile;
	}

	/**
	 * Empties the target by deleting it recursively and then recreating it, so anything already
	 * inside is lost; the one-argument constructor skips this.
	 */
	protected void setTargetDirectory(File targetDirectory) throws IOException {
		this.targetDirectory = targetDirectory;
		FileUtils.recursiveDelete(this.targetDirectory);
		BravelixFile.ensurePathExists(this.targetDirectory);
	}

}
