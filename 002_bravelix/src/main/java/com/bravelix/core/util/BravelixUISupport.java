/*
 * Shifts a pixel length string by a number of pixels.
 */
package com.bravelix.core.util;

public class BravelixUISupport {

	public static String addPixelString(String pixelString, int pixels) {
		// Drops the first run of non-digits, so ("10px", 5) gives "15px".
		pixelString = pixelString.replaceFirst("[^0-9]+", "");
		int newPixels = Integer.parseInt(pixelString) + pixels;
		return Integer.toString(newPixels) + "px";
	}

}
