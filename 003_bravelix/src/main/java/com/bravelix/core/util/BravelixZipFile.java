/*
 * Lists and extracts the entries of a zip archive into a target directory. Entries are read
 * through a stream unzipper and kept in a field, leaving out version-control and macOS metadata
 * folders. Extraction then goes entry by entry through a file unzipper over the same archive. Both
 * unzippers are created lazily and bound to the target directory in place when they are made. The
 * two-argument constructor wipes and recreates its target.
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

/**
 * Wraps a zip file and extracts its entries into a target directory, which is
 * cleared when set.
 */
public class BravelixZipFile {

	public static void createZipFile(File sourceDirectory, File zipFile)
			throws Exception {
		FileUtils.createZipFile(sourceDirectory, zipFile);
	}

	protected File zipFile;

	protected File targetDirectory;

	protected List<ZipEntry> entries;

	protected List<ZipEntry> rootEntries;

	StreamUnzipper streamer;

	Unzipper unzipper;

	public BravelixZipFile(File zipFile) throws IOException {
		// Defaults the target to the zip's own folder, which is used as it is and not cleared,
		// so the zip file and its neighbours are kept.
		this.zipFile = zipFile;
		this.targetDirectory = new File(zipFile.getParent());
	}

	public BravelixZipFile(File zipFile, File targetDirectory) throws IOException {
		this.zipFile = zipFile;
		// Any existing content of targetDirectory is deleted here, so it must not be a folder
		// holding files still needed.
		setTargetDirectory(targetDirectory);
	}

	public void extractAll() throws IOException {
		BravelixLog.log("Extracting all files for theme plug-in "
				+ getZipFile().getName());
		for (ZipEntry entry : getEntries()) {
			// Names come from the filtered list, so .svn and __MACOSX entries are never written.
			getUnzipper().unzipFileInArchive(entry.getName());
		}
	}

	public long getCheckSum() throws IOException {
		return BravelixFile.getCheckSum(getZipFile());
	}

	public List<ZipEntry> getEntries() {
		if (entries == null) {
			try {
				entries = new ArrayList<ZipEntry>();
				for (ZipEntry entry : getStreamUnzipper().entries()) {
					// These are plain substring checks, so an entry is skipped if either name
					// appears anywhere in its path.
					if (!entry.getName().contains(".svn")&& !entry.getName().contains("__MACOSX")) {
						entries.add(entry);
					}
				}
				
			} catch (Exception e) {
				BravelixLog.logError("Failed to read entries in zip file: "
						+ getZipFile().getName(), e);
				// A read failure is logged and an empty list returned instead of an exception.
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
			unzipper = new FileUnzipper(getZipFile(), getTargetDirectory());
		}
		return unzipper;
	}

	public File getZipFile() {
		return zipFile;
	}

	protected void setTargetDirectory(File targetDirectory) throws IOException {
		this.targetDirectory = targetDirectory;
		FileUtils.recursiveDelete(this.targetDirectory);
		BravelixFile.ensurePathExists(this.targetDirectory);
	}
}
