/* Stand-in for the Confluence host: a piece of content with an id. */
package com.atlassian.confluence.core;

public abstract class ContentEntityObject {

	protected long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getIdAsString() {
		return String.valueOf(id);
	}
}
