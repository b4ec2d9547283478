/* Stand-in for the Confluence host: an entity the host stores, with its id and dates. */
package com.atlassian.confluence.core;

import java.util.Date;

public abstract class ConfluenceEntityObject {

	protected long id;
	protected Date creationDate = new Date();
	protected Date lastModificationDate = creationDate;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getIdAsString() {
		return String.valueOf(id);
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Date getLastModificationDate() {
		return lastModificationDate;
	}

	public void setLastModificationDate(Date lastModificationDate) {
		this.lastModificationDate = lastModificationDate;
	}
}
