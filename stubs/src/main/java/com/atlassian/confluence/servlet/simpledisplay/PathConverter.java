/* Stand-in for the Confluence host: turns a display path (the part after /display/) into another URL. */
package com.atlassian.confluence.servlet.simpledisplay;

public interface PathConverter {

	boolean handles(String path);

	ConvertedPath getPath(String path);
}
