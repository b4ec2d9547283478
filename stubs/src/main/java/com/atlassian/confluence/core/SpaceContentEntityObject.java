/* Stand-in for the Confluence host: content that lives in a space. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.spaces.Space;

public abstract class SpaceContentEntityObject extends ContentEntityObject {

	protected Space space;

	public Space getSpace() {
		return space;
	}

	public void setSpace(Space space) {
		this.space = space;
	}

	public String getSpaceKey() {
		return space == null ? null : space.getKey();
	}
}
