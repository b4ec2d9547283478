/* Stand-in for the Confluence host: published when a new blog post is saved. */
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.BlogPost;

public class BlogPostCreateEvent extends ConfluenceEvent {

	protected final BlogPost blogPost;

	public BlogPostCreateEvent(Object source, BlogPost blogPost) {
		super(source);
		this.blogPost = blogPost;
	}

	public BlogPost getBlogPost() {
		return blogPost;
	}
}
