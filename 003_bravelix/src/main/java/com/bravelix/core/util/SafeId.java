package com.bravelix.core.util;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.Date;

public class SafeId {

	protected static long lastSafeId = 0;

	protected static long getLastSafeId() {
		return lastSafeId;
	}

	/**
	 * synchronized here matters only because safeId(String) holds the same class lock.
	 */
	public static synchronized String safeId() {
		return safeId("");
	}

	public static synchronized String safeId(String root) {
		// Keep the id within a bounded range of the current time in milliseconds.
		long safeId = new Date().getTime() % 1471228928L;
		// Two calls within the same millisecond would collide, so the second waits for the clock
		// to tick.
		while (safeId == getLastSafeId()) {
			// Wait until the id differs from the last one handed out
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				// Keep trying...
			}
			safeId = new Date().getTime() % 1471228928L;
		}
		setLastSafeId(safeId);
		return root + String.valueOf(safeId);
	}

	/**
	 * An id that is unique across the site, not only within one rendering: the page's id goes
	 * before the time-based part, so ids made for two pages never meet.
	 */
	public static String globalSafeId() {
		return globalSafeId("", null);
	}

	public static String globalSafeId(String root, AbstractPage abstractPage) {
		return (abstractPage == null) ? safeId(root)
				: safeId(root + abstractPage.getId() + "-");
	}

	protected static void setLastSafeId(long safeId) {
		lastSafeId = safeId;
	}

}
