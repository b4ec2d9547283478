/*
 * Stand-in for the Confluence host: one month of a space's blog calendar, with the posts of that
 * month and links to the nearest posts in the months around it.
 */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BlogPostsCalendar {

	protected final Calendar month;
	protected final List<BlogPost> posts;
	protected final Space space;
	protected BlogPost firstPostInNextMonth;
	protected BlogPost lastPostInPreviousMonth;

	public BlogPostsCalendar(Calendar month, List<BlogPost> posts, Space space) {
		this.month = (Calendar) month.clone();
		this.posts = new ArrayList<>(posts);
		this.space = space;
	}

	public List<BlogPost> getPosts() {
		return posts;
	}

	public void setFirstPostInNextMonth(BlogPost firstPostInNextMonth) {
		this.firstPostInNextMonth = firstPostInNextMonth;
	}

	public void setLastPostInPreviousMonth(BlogPost lastPostInPreviousMonth) {
		this.lastPostInPreviousMonth = lastPostInPreviousMonth;
	}
}
