/*
 * Reads "yes", "true" or "on", in any letter case, as true and anything else, including null, as
 * false; it writes a boolean back as "yes" or "no", and the two-argument form returns its default
 * only for unset text.
 */
package com.bravelix.core.util;

public class BravelixBoolean {

	protected static final String YES = "yes";
	protected static final String NO = "no";
	
	protected static final String ON = "on";
	protected static final String OFF = "off";
	
	protected static final String TRUE = "true";
	protected static final String FALSE = "false";

	public static boolean booleanValue(String aString) {
		return (YES.equalsIgnoreCase(aString) || TRUE.equalsIgnoreCase(aString) || ON .equalsIgnoreCase(aString));
	}
	
	public static boolean booleanValue(String aString, boolean defaultValue) {
		return BravelixString.isSet(aString) ? booleanValue(aString) : defaultValue; 
	}
	
	public static String valueFromBoolean(boolean aBoolean) {
		return (aBoolean) ? YES : NO;
	}
	
}
