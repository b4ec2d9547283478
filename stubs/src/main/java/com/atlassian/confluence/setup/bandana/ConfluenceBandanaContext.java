/* Stand-in for the Confluence host: the global settings context, or that of one space. */
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.spaces.Space;

public class ConfluenceBandanaContext implements BandanaContext {

	public static final ConfluenceBandanaContext GLOBAL_CONTEXT = new ConfluenceBandanaContext((String) null);

	protected final String spaceKey;

	public ConfluenceBandanaContext(String spaceKey) {
		this.spaceKey = spaceKey == null || spaceKey.isEmpty() ? null : spaceKey;
	}

	/** A null space is the global context. */
	public ConfluenceBandanaContext(Space space) {
		this(space == null ? null : space.getKey());
	}

	@Override
	public String getContextKey() {
		return spaceKey == null ? "_GLOBAL_" : "space:" + spaceKey;
	}
}
