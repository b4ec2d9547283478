/*
 * Stand-in for the Confluence host: the action that shows a page or blog post, and the posts of
 * its space around a month of the blog calendar.
 */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.BlogPost;

import java.util.Calendar;

public class ViewPageAction extends AbstractPageAction {

	/** With no page or blog post, the error result says so. */
	@Override
	public String execute() throws Exception {
		if (getPage() == null) {
			addActionError("The page or blog post you asked for was not found.");
			return ERROR;
		}
		return SUCCESS;
	}

	/** The space's oldest post made in a month after the one of the date; null when there is none. */
	public BlogPost getFirstPostInNextMonth(Calendar month) {
		Calendar end = monthStart(month);
		end.add(Calendar.MONTH, 1);
		BlogPost found = null;
		for (BlogPost post : pageManager.getCurrent(BlogPost.class, getSpace())) {
			if (!post.getCreationDate().before(end.getTime())
					&& (found == null || post.getCreationDate().before(found.getCreationDate()))) {
				found = post;
			}
		}
		return found;
	}

	/** The space's newest post made in a month before the one of the date; null when there is none. */
	public BlogPost getLastPostInPreviousMonth(Calendar month) {
		Calendar start = monthStart(month);
		BlogPost found = null;
		for (BlogPost post : pageManager.getCurrent(BlogPost.class, getSpace())) {
			if (post.getCreationDate().before(start.getTime())
					&& (found == null || post.getCreationDate().after(found.getCreationDate()))) {
				found = post;
			}
		}
		return found;
	}

	protected static Calendar monthStart(Calendar date) {
		Calendar start = (Calendar) date.clone();
		start.set(Calendar.DAY_OF_MONTH, 1);
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		return start;
	}
}
