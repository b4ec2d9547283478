/* Stand-in for the Confluence host: an editor placeholder image at a URL, with its size. */
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.image.ImageDimensions;

public class DefaultImagePlaceholder implements ImagePlaceholder {
	private final String url;
	private final boolean applyPlaceholderChrome;
	private final ImageDimensions dimensions;

	public DefaultImagePlaceholder(String url, boolean applyPlaceholderChrome, ImageDimensions dimensions) {
		this.url = url;
		this.applyPlaceholderChrome = applyPlaceholderChrome;
		this.dimensions = dimensions;
	}
}
