package com.bravelix.core.comalaworkflowsservice;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.BlogPost;

/**
 * Published by the workflow add-on when it publishes a blog post.
 */
public class BlogPostPublishedEvent extends ConfluenceEvent {

	protected final BlogPost blogPost;

	/**
	 * The source is whatever object publishes the event; the post is kept as given, with no null
	 * check.
	 */
	public BlogPostPublishedEvent(Object source, BlogPost blogPost) {
		super(source);
		this.blogPost = blogPost;
	}

	public BlogPost getBlogPost() {
		return blogPost;
	}
}
