/* Stand-in for the Confluence host: published when a blog post is saved as a new version. */
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.BlogPost;

public class BlogPostUpdateEvent extends ConfluenceEvent {

	protected final BlogPost blogPost;

	public BlogPostUpdateEvent(Object source, BlogPost blogPost) {
		super(source);
		this.blogPost = blogPost;
	}

	public BlogPost getBlogPost() {
		return blogPost;
	}
}
