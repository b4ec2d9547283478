/* Stand-in for the Confluence host: whether a wiki-markup macro's output is inline or a block. */
package com.atlassian.renderer;

public enum TokenType {
	/**
	 * Only INLINE here; the real enum also has BLOCK.
	 */
	INLINE
}
