/*
 * Runs one shared one-shot timer that, once the configured delay passes, re-enables caches and
 * logs that theme developer mode ended. resetTimeout restarts the countdown by cancelling the
 * previous timer before scheduling a new one, and does so only when the plugin is licensed. The
 * delay is stored as a global Bandana entry holding milliseconds as text, defaulting to twelve
 * hours.
 */
package com.bravelix.themepress.designer;

import com.bravelix.core.confluence.BravelixBandanaManager;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.themepress.support.ThemePressVelocityBridge;
import com.bravelix.themepress.util.ThemePress;

import java.util.Timer;
import java.util.TimerTask;

public class ThemeDevelopmentTimeout {
	
	/**
	 * 1000 * 60 * 60 * 12 = 43,200,000 ms, computed in int arithmetic and well within int range
	 * before widening to long.
	 */
	protected static final long TIMEOUT_MILLIS_VALUE = 1000 * 60 * 60 * 12; // 12 hours in milliseconds
	protected static final String TIMEOUT_MILLIS_KEY = "com.bravelix.timeout.milliseconds";
	
	private static Timer timer = null;
	
	
	
	private static void setTimeout() {
		long millis = TIMEOUT_MILLIS_VALUE;
		
		// A missing entry is seeded with the default first, so later calls to
		// getTimeoutMillisValue, which parses the stored text, find a number.
		if(BravelixBandanaManager.getEntry(null, TIMEOUT_MILLIS_KEY) == null) {
			initializeBandanaValues();
		} else {
			millis = getTimeoutMillisValue();
		}
		
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				// reset theme press specific stuff
				ExternalDevelopmentModeSettings.enableCaches();

				String message = "Theme Press' Theme Developer mode has been disabled due to timeout.";
				BravelixLog.log(message);
			}
		}, millis);
		
	}
	
	public static void resetTimeout() {
		
		if (ThemePress.isLicensed(ThemePressVelocityBridge.getPluginLicenseManager())) {
			cancelTimeout();
			setTimeout();
		}
		
	}
	
	public static void cancelTimeout() {
		if(timer != null) {
			try {
				timer.cancel();
				timer.purge();
			} catch (IllegalStateException e) {
				// ignore
			}
		}
	}
	
	public static long getTimeoutMillisValue() {
		return Long.parseLong(BravelixBandanaManager.getEntry(null, TIMEOUT_MILLIS_KEY));
	}
	
	public static void setTimeoutMillisValue(long value) {
		// Zero or negative values fall back to the default, so passing -5 stores "43200000".
		BravelixBandanaManager.saveEntry(null, TIMEOUT_MILLIS_KEY, value > 0 ? Long.toString(value) : Long.toString(TIMEOUT_MILLIS_VALUE));
	}
	
	public static void setDefaultTimeoutMillisValue() {
		BravelixBandanaManager.saveEntry(null, TIMEOUT_MILLIS_KEY, Long.toString(TIMEOUT_MILLIS_VALUE));		
	}
	
	public static void initializeBandanaValues() {
		BravelixBandanaManager.saveEntry(null, TIMEOUT_MILLIS_KEY, Long.toString(TIMEOUT_MILLIS_VALUE));
	}
}
