/*
 * Static wrappers pass a message, and sometimes a throwable, straight to one shared SLF4J logger
 * at info, debug, warn or error level; nothing is formatted here, so which levels appear depends
 * only on the logging configuration.
 */
package com.bravelix.core.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plug-in's one logger: every class logs through these statics under the
 * "com.bravelix" category.
 */
public class BravelixLog {

	protected static final Logger log = LoggerFactory.getLogger("com.bravelix");

	/**
	 * Plain messages go out at info, not debug.
	 */
	public static void log(String message) {
		log.info(message);
	}

	public static void logDebug(String message) {
		log.debug(message);
	}

	/**
	 * With debug off for the category, neither the message nor the stack trace is written.
	 */
	public static void logDebug(String message, Throwable ex) {
		log.debug(message, ex);
	}

	public static void logWarning(String message) {
		log.warn(message);
	}

	public static void logWarning(String message, Throwable ex) {
		log.warn(message, ex);
	}

	public static void logError(String message) {
		log.error(message);
	}

	public static void logError(String message, Throwable ex) {
		log.error(message, ex);
	}

}
