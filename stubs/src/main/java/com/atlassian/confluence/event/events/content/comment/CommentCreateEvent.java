/* Stand-in for the Confluence host: published when a comment is added to a page or blog post. */
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.pages.Comment;

public class CommentCreateEvent extends CommentEvent {

	public CommentCreateEvent(Object source, Comment comment) {
		super(source, comment);
	}
}
