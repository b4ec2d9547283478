/* Stand-in for the Confluence host: published when a comment is removed. */
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.pages.Comment;

public class CommentRemoveEvent extends CommentEvent {

	public CommentRemoveEvent(Object source, Comment comment) {
		super(source, comment);
	}
}
