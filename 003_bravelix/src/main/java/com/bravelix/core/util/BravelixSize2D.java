package com.bravelix.core.util;

/**
 * A height and a width in pixels, height first.
 */
public class BravelixSize2D {

	protected int height;

	protected int width;

	/**
	 * Height comes first, unlike the usual width-by-height order.
	 */
	public BravelixSize2D(int height, int width) {
		this.height = height;
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

}
