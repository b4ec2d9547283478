/* Stand-in for the Confluence host: published when a comment is edited. */
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.pages.Comment;

public class CommentUpdateEvent extends CommentEvent {

	public CommentUpdateEvent(Object source, Comment comment) {
		super(source, comment);
	}
}
