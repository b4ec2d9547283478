/*
 * Schedules a one-shot timer that re-enables caches, which ends theme developer mode, after a
 * stored interval in milliseconds. resetTimeout cancels any earlier timer before arming a new one.
 * The interval is kept as a string in the data store and is seeded with 12 hours when unset.
 */
package com.bravelix.themepress.designer;

import com.bravelix.core.confluence.BravelixDataStore;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;
import com.bravelix.core.log.BravelixLog;

import java.util.Timer;
import java.util.TimerTask;

public class ThemeDevelopmentTimeout {

	protected static final long TIMEOUT_MILLIS_VALUE = 12 * 60 * 60 * 1000; // 12 hours
	private static Timer timer = null;

	private static void setTimeout() {
		long interval = TIMEOUT_MILLIS_VALUE;
		// On first use the default of 43,200,000 ms is written and used, so getTimeoutMillisValue
		// is only reached once a value exists.
		if (BravelixDataStore.getString("",
				"com.bravelix.timeout.milliseconds") == null) {
			initializeBandanaValues();
		} else {
			interval = getTimeoutMillisValue();
		}
		// Each Timer runs its own thread, which is why resetTimeout cancels the old one first;
		// otherwise both timers would fire.
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Turn off Theme Developer mode
				ExternalDevelopmentModeSettings.enableCaches();
				BravelixLog
						.log("Theme Press' Theme Developer mode has been disabled due to timeout.");
			}
		}, interval);
	}

	public static void resetTimeout() {
		cancelTimeout();
		setTimeout();
	}

	public static void cancelTimeout() {
		if (timer != null) {
			try {
				timer.cancel();
				timer.purge();
			} catch (IllegalStateException e) {
				// ignore failures while cancelling
			}
		}
	}

	public static long getTimeoutMillisValue() {
		return Long.parseLong(BravelixDataStore.getString("",
				"com.bravelix.timeout.milliseconds"));
	}

	public static void setTimeoutMillisValue(long timeoutMillisValue) {
		BravelixDataStore.setString("",
				"com.bravelix.timeout.milliseconds",
				timeoutMillisValue > 0 ? Long.toString(timeoutMillisValue)
						: Long.toString(TIMEOUT_MILLIS_VALUE));
	}

	public static void setDefaultTimeoutMillisValue() {
		initializeBandanaValues();
	}

	public static void initializeBandanaValues() {
		BravelixDataStore.setString("",
				"com.bravelix.timeout.milliseconds",
				Long.toString(TIMEOUT_MILLIS_VALUE));
	}

}
