/*
 * Sleeps the current thread for the given milliseconds, logging an interruption instead of
 * throwing it.
 */
package com.bravelix.core.util;

import com.bravelix.core.log.BravelixLog;

public class BravelixThread {

	public static void sleep(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			BravelixLog.logError("Sleep interrupted.", e);
		}
	}

}
