/* Stand-in for the Confluence host: a comment on a page or blog post. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Comment extends ContentEntityObject {

	public static final String CONTENT_TYPE = "comment";

	protected ContentEntityObject container;

	@Override
	public String getType() {
		return CONTENT_TYPE;
	}

	public ContentEntityObject getContainer() {
		return container;
	}

	public void setContainer(ContentEntityObject container) {
		this.container = container;
	}

	@Override
	public String getDisplayTitle() {
		return "Re: " + (container == null ? "" : container.getDisplayTitle());
	}

	@Override
	public String getUrlPath() {
		return container == null ? "" : container.getUrlPath() + "&focusedCommentId=" + getId() + "#comment-" + getId();
	}
}
