/*
 * Stand-in for the Confluence host: a piece of content (page, blog post, comment, attachment,
 * draft) with a title, a storage-format body, versions, labels and properties.
 * A historical version points at the current one through its original version.
 */
package com.atlassian.confluence.core;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.List;

public abstract class ContentEntityObject extends ConfluenceEntityObject implements Labelable, Searchable, Cloneable {

	public static final String CURRENT = "current";
	public static final String DELETED = "deleted";

	protected String title;
	protected String bodyAsString = "";
	protected int version = 1;
	protected String versionComment = "";
	protected String contentStatus = CURRENT;
	protected ConfluenceUser creator;
	protected ConfluenceUser lastModifier;
	protected ContentEntityObject originalVersion;
	protected final List<Label> labels = new ArrayList<>();
	protected final ContentProperties properties = new ContentProperties();

	public abstract String getType();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDisplayTitle() {
		return getTitle();
	}

	public String getBodyAsString() {
		return bodyAsString;
	}

	public void setBodyAsString(String bodyAsString) {
		this.bodyAsString = bodyAsString == null ? "" : bodyAsString;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setVersionComment(String versionComment) {
		this.versionComment = versionComment;
	}

	public void setContentStatus(String contentStatus) {
		this.contentStatus = contentStatus;
	}

	public boolean isDeleted() {
		return DELETED.equals(contentStatus);
	}

	public boolean isCurrent() {
		return CURRENT.equals(contentStatus);
	}

	public ConfluenceUser getCreator() {
		return creator;
	}

	public void setCreator(ConfluenceUser creator) {
		this.creator = creator;
	}

	public String getCreatorName() {
		return creator == null ? null : creator.getName();
	}

	public ConfluenceUser getLastModifier() {
		return lastModifier;
	}

	public void setLastModifier(ConfluenceUser lastModifier) {
		this.lastModifier = lastModifier;
	}

	public String getLastModifierName() {
		return lastModifier == null ? null : lastModifier.getName();
	}

	public void setOriginalVersion(ContentEntityObject originalVersion) {
		this.originalVersion = originalVersion;
	}

	public boolean isLatestVersion() {
		return originalVersion == null;
	}

	public ContentEntityObject getLatestVersion() {
		return originalVersion == null ? this : originalVersion;
	}

	@Override
	public List<Label> getLabels() {
		return labels;
	}

	public ContentProperties getProperties() {
		return properties;
	}

	/** The path under the context path at which the host shows this content. */
	public String getUrlPath() {
		// Every type gets the page view path in this stub, unlike the host, where each kind of
		// content gives its own path.
		return "/pages/viewpage.action?pageId=" + getId();
	}

	/**
	 * A copy with the same id, fields and version; it shares the labels, properties, comments,
	 * attachments and children of this content.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && id != 0
				&& ((ContentEntityObject) other).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	@Override
	public String toString() {
		return getType() + " " + id + " \"" + title + "\"";
	}
}
