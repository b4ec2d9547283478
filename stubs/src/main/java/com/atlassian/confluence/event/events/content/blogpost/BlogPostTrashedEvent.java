/* Stand-in for the Confluence host: published when a blog post is moved to the trash. */
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.BlogPost;

public class BlogPostTrashedEvent extends ConfluenceEvent {

	protected final BlogPost blogPost;

	public BlogPostTrashedEvent(Object source, BlogPost blogPost) {
		super(source);
		this.blogPost = blogPost;
	}

	public BlogPost getBlogPost() {
		return blogPost;
	}
}
