/* Stand-in for the Confluence host: the scope a stored setting belongs to. */
package com.atlassian.bandana;

public interface BandanaContext {

	/** The same key for every context object of the same scope. */
	String getContextKey();
}
