/* Stand-in for the Confluence host: an event about a comment, with the content the comment is on. */
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.Comment;

public abstract class CommentEvent extends ConfluenceEvent {

	protected final Comment comment;

	protected CommentEvent(Object source, Comment comment) {
		super(source);
		this.comment = comment;
	}

	public Comment getComment() {
		return comment;
	}

	/** The page or blog post that the comment is on. */
	public ContentEntityObject getContent() {
		return comment.getContainer();
	}
}
