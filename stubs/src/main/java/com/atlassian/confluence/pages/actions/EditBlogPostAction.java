/* Stand-in for the Confluence host: edits a blog post's body, as the page edit does. */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.BlogPost;

public class EditBlogPostAction extends EditPageAction {

	/** The post being edited; null when the id names no blog post. */
	public BlogPost getBlogPost() {
		return getPage() instanceof BlogPost ? (BlogPost) getPage() : null;
	}
}
