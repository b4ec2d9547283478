/* Stand-in for the Confluence host: the width and height of an image, in pixels. */
package com.atlassian.confluence.content.render.image;

public class ImageDimensions {
	private final int width;
	private final int height;

	public ImageDimensions(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
