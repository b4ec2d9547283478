/*
 * Offers static debug timing helpers gated by one shared flag. The flag is read from a dark
 * feature once when the class loads, and setPerformanceProfiling can override it later. startTimer
 * returns the Calendar that stopTimer needs to compute elapsed milliseconds.
 */
package com.bravelix.themepress.profiling;

import com.bravelix.core.confluence.Confluence;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderPerformanceProfiling {

	public static final String RENDER_PERFORMANCE_PROFILING_DARK_FEATURE_KEY =
		"com.bravelix.themepress.profiling";
	private static final Logger log =
		LoggerFactory.getLogger(RenderPerformanceProfiling.class);
	/**
	 * Evaluated once at class load, so turning the dark feature on or off later has no effect
	 * unless setPerformanceProfiling is called.
	 */
	protected static boolean profilingOn =
		Confluence.isDarkFeatureEnabled(
			RENDER_PERFORMANCE_PROFILING_DARK_FEATURE_KEY);

	public static boolean isProfilingOn() {
		return profilingOn;
	}

	public static void setPerformanceProfiling(boolean aBoolean) {
		profilingOn = aBoolean;
	}

	/**
	 * Fields are not zero-padded: 09:05:03.042 prints as "9:5:3.42: msg".
	 */
	protected static String display(Calendar cal, String aMessage) {
		return cal.get(Calendar.HOUR_OF_DAY)
			+ ":" + cal.get(Calendar.MINUTE)
			+ ":" + cal.get(Calendar.SECOND)
			+ "." + cal.get(Calendar.MILLISECOND)
			+ ": " + aMessage;
	}

	public static Calendar startTimer(String aMessage) {
		if (!isProfilingOn()) {
			// Returns null when profiling is off, so a caller can hand the result straight to
			// stopTimer, which returns early in the same state.
			return null;
		}
		Calendar cal = Calendar.getInstance();
		log.debug(display(cal, aMessage));
		return cal;
	}

	public static void stopTimer(String aMessage, Calendar start) {
		if (!isProfilingOn()) {
			return;
		}
		Calendar cal = Calendar.getInstance();
		// Elapsed time is the difference of the two millisecond timestamps, e.g. start at 1000 and
		// stop at 1250 logs "(250ms)".
		log.debug(display(cal, aMessage) + " ("
			+ (cal.getTimeInMillis() - start.getTimeInMillis()) + "ms)");
	}

	public static void timestamp(String aMessage) {
		if (!isProfilingOn()) {
			return;
		}
		Calendar cal = Calendar.getInstance();
		log.debug(display(cal, aMessage));
	}
}
