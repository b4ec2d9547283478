package com.bravelix.core.util;

import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BravelixNumber {

	/**
	 * @return true or false randomly
	 */
	public static boolean coinToss() {
		return coinToss(2);
	}

	/**
	 * With 2 sides, this returns true when the draw is 1 out of {1, 2}, so about half the time.
	 */
	public static boolean coinToss(int sidesOnCoin) {
		return randomNumber(1, sidesOnCoin) == 1;
	}

	/**
	 * Anything unparseable, including null, gives 0.
	 */
	public static int integerValue(String numberString) {
		int value;
		try {
			value = Integer.parseInt(numberString);
		} catch (NumberFormatException ex) {
			value = 0;
		}
		return value;
	}

	/**
	 * Anything unparseable, including null, gives 0.
	 */
	public static long longValue(String numberString) {
		long value;
		try {
			value = Long.parseLong(numberString);
		} catch (NumberFormatException ex) {
			value = 0;
		}
		return value;
	}

	public static float parseFloat(String floatString) {
		
		if (!BravelixString.isSet(floatString)) {
			return 0.0f;
		}

		Pattern pattern = Pattern
				.compile("^(-{0,1}[0-9\\.]+)"); 
		Matcher matcher = pattern.matcher(floatString.trim());
		// Only a leading number counts: " 12.5px" gives 12.5, and "px12" gives 0.
		return matcher.find() ? Float.parseFloat(matcher.group(1)) : 0.0f;
	}

	public static int parseInteger(String intString) {
		
		if (!BravelixString.isSet(intString)) {
			return 0;
		}

		Pattern pattern = Pattern
				.compile("^(-{0,1}[0-9]+)"); 
		Matcher matcher = pattern.matcher(intString.trim());
		// A leading run of digits that overflows an int still throws NumberFormatException.
		return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
	}

	/**
	 * Only a leading whole number counts, as in parseInteger: "-3" gives -3, and
	 * blank or "px12" gives 0.
	 */
	public static long parseLong(String longString) {
		
		if (!BravelixString.isSet(longString)) {
			return 0;
		}

		Matcher matcher = Pattern.compile("^(-{0,1}[0-9]+)").matcher(longString.trim());
		return matcher.find() ? Long.parseLong(matcher.group(1)) : 0;
	}

	/**
	 * A random index of the list, from 0 to its size less one.
	 */
	public static int randomIndex(List<?> aList) {
		return randomNumber(0, aList.size() - 1);
	}

	/**
	 * @param lowerLimit the lowest number it can return (inclusive)
	 * @param upperLimit the highest number it can return (inclusive)
	 */
	public static int randomNumber(int lowerLimit, int upperLimit) {
		// Both limits are inclusive: (1, 6) adds 1 to a draw from 0 to 5. upperLimit must be at
		// least lowerLimit, or nextInt throws.
		return lowerLimit + new Random().nextInt(upperLimit - lowerLimit + 1);
	}

}
