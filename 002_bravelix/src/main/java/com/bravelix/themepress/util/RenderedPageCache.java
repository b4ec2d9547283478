/*
 * Keeps rendered page HTML as files under page_cache/<page id>/<mobile|desktop>/<version>/<user
 * hash>.html. cacheContent writes a file and cachedContent reads it back, returning null on a
 * miss, an expired entry or an I/O error. Entries expire after the time limit or when they predate
 * the reset timestamp. Expired files are deleted lazily on read or during cleanCache, which also
 * prunes empty directories.
 */
package com.bravelix.themepress.util;

import com.atlassian.confluence.pages.Page;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixMobile;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;

public class RenderedPageCache {

	protected static final String CACHE_DIR = "page_cache";
	protected static final String FILE_EXT = ".html";
	/**
	 * Measured in minutes, since it is compared against minutesOld.
	 */
	protected static final long CACHE_TIME_LIMIT = 30;
	/**
	 * Starts at class load, so any file written before that, such as one left from an earlier run,
	 * counts as expired.
	 */
	protected static long resetCacheTimestamp = new Date().getTime();

	public static void cacheContent(final String htmlCacheContent,
			final Page aPage) {
		final File cacheFile = cacheLocationWithUser(aPage);
		// Interned path strings are one object per distinct path, so reads and writes of the same
		// file serialize within this JVM while different files proceed in parallel.
		synchronized (cacheFile.getAbsolutePath().intern()) {
			try {
				// The version directory is created first so that the file write has an existing
				// parent.
				File parent = cacheLocationWithVersion(aPage);
				BravelixFile.ensurePathExists(parent);
				BravelixFile.writeFileUTF8(htmlCacheContent, cacheFile);
			} catch (IOException ex) {
				// Don't risk rendering session for cache errors
				BravelixLog.logError("Failed to write page content cache at "
						+ cacheFile.getAbsolutePath(), ex);
			}
		}
	}

	protected static File cacheLocation(final Page aPage) {
		File pageLocation
				= new File(cacheLocation(), aPage.getIdAsString());
		// Phone and desktop renders are stored apart, so one never serves the other.
		return new File(pageLocation, BravelixMobile.isPhone()
				? "mobile" : "desktop");
	}

	protected static File cacheLocation() {
		return BravelixFile.getBravelixFile(CACHE_DIR);
	}

	protected static File cacheLocationWithUser(final Page aPage) {
		// Anonymous users share hash 0; signed-in users are keyed by a digest of their name, so
		// different users never read each other's copy.
		String userHash
				= Confluence.isAnonymousUser()
				? "0" : DigestUtils.sha256Hex(Confluence.getConfluenceUser().getName());
		return new File(cacheLocationWithVersion(aPage), userHash + FILE_EXT);
	}

	protected static File cacheLocationWithVersion(final Page aPage) {
		long resetCache
				= new Date().getTime();
		int version
				= Confluence.canEdit(aPage) ? aPage.getVersion() : 0;
		return new File(cacheLocation(aPage), Integer.toString(version));
	}

	public static String cachedContent(final Page aPage) {
		File cacheFile = cacheLocationWithUser(aPage);
		synchronized (cacheFile.getAbsolutePath().intern()) {
			try {
				if (!cacheFile.exists()) {
					return null;
				}
				checkCacheExpirationIgnoringSynchronization(cacheFile);
				// The expiry check may have just deleted the file, so its existence is tested
				// again before reading.
				if (!cacheFile.exists()) {
					return null;
				}
				return BravelixFile.readFileUTF8(cacheFile);
			} catch (IOException ex) {
				// Don't risk rendering session for cache errors
				BravelixLog.logError("Failed to read cached page content at "
						+ cacheFile.getAbsolutePath(), ex);
				return null;
			}
		}
	}

	protected static void
			checkCacheExpirationIgnoringSynchronization(final File cacheFile) {
		if (cacheFile.lastModified() < getResetCacheTimestamp()) {
			BravelixFile.removeFile(cacheFile);
			return;
		}
		long minutesOld
				= (new Date().getTime() - cacheFile.lastModified()) / (1000 * 60);
		if (minutesOld > CACHE_TIME_LIMIT) {
			BravelixFile.removeFile(cacheFile);
		}
	}

	protected static synchronized long getResetCacheTimestamp() {
		return resetCacheTimestamp;
	}

	protected static void cleanCache(final File directory) {
		if (directory.getName().equals(".")
				|| directory.getName().equals("..")) {
			return;
		}
		if (directory.isDirectory()) {
			// Children are cleaned first, so a directory emptied by this pass can be deleted right
			// after.
			for (File subFolder : directory.listFiles()) {
				cleanCache(subFolder);
			}
			if (directory.listFiles().length == 0) {
				directory.delete();
			}
		} else {
			// Only .html files go through the expiry check; other files are left alone.
			if (directory.getAbsolutePath().endsWith(FILE_EXT)) {
				synchronized (directory.getAbsolutePath().intern()) {
					checkCacheExpirationIgnoringSynchronization(directory);
				}
			}
		}
	}

	public static void cleanCache() {
		cleanCache(cacheLocation());
	}

	public static synchronized void resetCache() {
		// Nothing is deleted here; each older file counts as expired the next time it is read or
		// cleaned.
		resetCacheTimestamp = new Date().getTime();
	}

}
