/*
 * Serves a paged blog view for a space. Starting from the current page, it walks back through up
 * to five posts and finds the posts that start the newer and older pages. It also builds a
 * calendar for the year and month given as request parameters. Each result is worked out on the
 * first getter call and cached in a field. noBlogPosts, reached through isPermitted, may swap the
 * current page for an empty placeholder post, and getPosts then sees that post if it has not yet
 * been computed.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.BlogPostsCalendar;
import com.atlassian.confluence.pages.actions.ViewPageAction;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;

import java.util.Calendar;
import java.util.Date;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class ViewBlogsAction extends ViewPageAction {

	/*
	 * Max number of posts to display
	 */
	public static final int POSTS_PER_PAGE = 5;
	/*
	 * fields mapped to params
	 */
	protected String spaceKey;
	protected int year;
	/**
	 * Holds the month as 1-based; getCalendarForThisMonth shifts it to Calendar's 0-based form.
	 */
	protected int month;
	protected int day;
	/*
	 * fields used in rendering
	 */
	protected BravelixList posts;
	protected boolean noBlogPosts;
	protected BlogPostsCalendar calendar;
	protected BlogPost olderPagePost;
	protected BlogPost newerPagePost;

	public BlogPostsCalendar getCalendarForThisMonth() {
		if (calendar == null) {
			Calendar selectedMonth = Calendar.getInstance();
			// Calendar months are zero-based, so a month parameter of 3 becomes 2. The day is
			// fixed at 1, so the calendar starts on the month's first day.
			selectedMonth.set(getYear(), getMonth() - 1, 1);
			calendar = Confluence.blogPostsCalendar(selectedMonth,
					pageManager.getBlogPosts(getSpaceKey(), selectedMonth, 2), getSpace());
			calendar.setFirstPostInNextMonth(getFirstPostInNextMonth(selectedMonth));
			calendar.setLastPostInPreviousMonth(getLastPostInPreviousMonth(selectedMonth));
		}
		return calendar;
	}

	public int getDay() {
		return day;
	}

	public int getMonth() {
		return month;
	}

	public BlogPost getNewerPagePost() {
		if (newerPagePost == null) {
			BlogPost nextPost = (BlogPost) getPosts().first();
			BlogPost nextKnownPost = null;
			// Walks forward at most five steps from the newest shown post. With three newer posts
			// N1 to N3, nextPost becomes null after N3, so the fallback below picks N3.
			for (int i = 0; i < POSTS_PER_PAGE && nextPost != null; i++) {
				nextKnownPost = nextPost;
				nextPost = Confluence.findNextBlogPost(nextPost);
			}
			// fall back to the newest post found when there is no further newer post
			newerPagePost = nextPost != null ? nextPost : nextKnownPost;
		}
		// for first (most recent) post, don't show "Newer Post"
		return newerPagePost == getPage() ? null : newerPagePost;
	}

	public BlogPost getOlderPagePost() {
		if (olderPagePost == null) {
			BlogPost lastPost = (BlogPost) getPosts().last();
			// Targets the post just before the oldest one shown, or null when no posts were
			// gathered.
			olderPagePost = lastPost == null ? null : Confluence.findPreviousBlogPost(lastPost);
		}
		return olderPagePost;
	}

	public BravelixList getPosts() {
		if (posts == null) {
			posts = new BravelixList();
			// A non-blog page yields an empty list.
			BlogPost currentPost = getPage() instanceof BlogPost ? (BlogPost) getPage() : null;
			for (int i = 0; i < POSTS_PER_PAGE && currentPost != null; i++) {
				posts.add(currentPost);
				currentPost = Confluence.findPreviousBlogPost(currentPost);
			}
		}
		return posts;
	}

	public Space getSpace() {
		return Confluence.getSpace(getSpaceKey());
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public int getYear() {
		return year;
	}

	@Override
	public boolean isPermitted() {
		// noBlogPosts() runs first and may replace the page before the inherited check is reached.
		return noBlogPosts() || super.isPermitted();
	}

	public boolean isViewingBlogList() {
		return true;
	}

	public boolean noBlogPosts() {
		if (Confluence.isPage(getPage())) {

			/*
			 * if blog is just home page, but no blog posts
			 */

			noBlogPosts = true;
			BlogPost placeholder = new BlogPost();
			placeholder.setSpace(getSpace());
			placeholder.setTitle("No Blog Posts Placeholder");
			placeholder.setBodyAsString("");
			placeholder.setCreationDate(new Date());
			// Later getPage calls, including the one in getPosts, return this placeholder instead
			// of the original page.
			setPage(placeholder);
		}
		return noBlogPosts;
	}

	@StrutsParameter
	public void setDay(int aDay) {
		day = aDay;
	}

	@StrutsParameter
	public void setMonth(int aMonth) {
		month = aMonth;
	}

	@StrutsParameter
	public void setSpaceKey(String aKey) {
		spaceKey = aKey;
	}

	@StrutsParameter
	public void setYear(int aYear) {
		year = aYear;
	}
}
