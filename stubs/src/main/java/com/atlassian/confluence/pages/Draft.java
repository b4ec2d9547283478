/*
 * Stand-in for the Confluence host: a user's unpublished edit of a page or blog post (page id
 * "0" for content not yet created), with the page version it started from.
 */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Draft extends ContentEntityObject {

	public static final String CONTENT_TYPE = "draft";
	public static final String NEW_PAGE_ID = "0";

	protected String pageId = NEW_PAGE_ID;
	protected int pageVersion;
	protected String draftType;
	protected String draftSpaceKey;
	protected String creatorName;

	@Override
	public String getType() {
		return CONTENT_TYPE;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public int getPageVersion() {
		return pageVersion;
	}

	public void setPageVersion(int pageVersion) {
		this.pageVersion = pageVersion;
	}

	/** The type of the content drafted: page or blog post. */
	public String getDraftType() {
		return draftType;
	}

	public void setDraftType(String draftType) {
		this.draftType = draftType;
	}

	public String getDraftSpaceKey() {
		return draftSpaceKey;
	}

	public void setDraftSpaceKey(String draftSpaceKey) {
		this.draftSpaceKey = draftSpaceKey;
	}

	/** The name of the user the draft belongs to. */
	@Override
	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}
}
