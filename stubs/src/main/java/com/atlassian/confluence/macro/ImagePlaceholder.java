/* Stand-in for the Confluence host: the image the editor shows in place of a macro. */
package com.atlassian.confluence.macro;

public interface ImagePlaceholder {
}
