/* Stand-in for the Confluence host: a page or a blog post, with its attachments and comments. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.SpaceContentEntityObject;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPage extends SpaceContentEntityObject {

	protected final List<Attachment> attachments = new ArrayList<>();
	protected final List<Comment> comments = new ArrayList<>();

	public List<Attachment> getAttachments() {
		return attachments;
	}

	public void addAttachment(Attachment attachment) {
		attachment.setContainer(this);
		if (!attachments.contains(attachment)) {
			attachments.add(attachment);
		}
	}

	public List<Comment> getComments() {
		return comments;
	}

	public void addComment(Comment comment) {
		comment.setContainer(this);
		comments.add(comment);
	}
}
