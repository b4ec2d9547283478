/* Stand-in for the Confluence host: a macro that gives the editor an image to show in its place. */
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public interface EditorImagePlaceholder {
	ImagePlaceholder getImagePlaceholder(Map<String, String> parameters, ConversionContext context);
}
