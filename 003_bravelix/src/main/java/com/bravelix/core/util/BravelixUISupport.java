package com.bravelix.core.util;

public class BravelixUISupport {
	
	public static String addPixelString(String pixelString, int pixels) {
		// Remove the first run of non-digit characters
		pixelString = pixelString.replaceFirst("[^0-9]+", "");
		int newPixels = Integer.parseInt(pixelString) + pixels;
		return Integer.toString(newPixels) + "px";
	}

}
