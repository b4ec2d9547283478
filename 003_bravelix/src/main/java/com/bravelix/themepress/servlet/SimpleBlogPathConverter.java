package com.bravelix.themepress.servlet;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.servlet.simpledisplay.ConvertedPath;
import com.atlassian.confluence.servlet.simpledisplay.PathConverter;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixDate;
import com.bravelix.themepress.util.ThemePress;

import java.util.Calendar;

/**
 * blog-SPACEKEY =&gt; viewblogs.action for the current month; a bare blog-
 * uses the site home space.
 */
public class SimpleBlogPathConverter implements PathConverter
{
	/** Prefix of short blog paths: blog-SPACEKEY */
	protected static final String SHORT_BLOG_PATH_PREFIX = "blog-";

	/** The full blog url, which creates the blog index for a given month */
	protected static final String NEW_PATH = "/zen/blog/viewblogs.action";

	/**
	 * Example: "blog-DOC" gives key DOC. A bare "blog-" gives the site home space key.
	 */
	protected class PathBits
	{
		protected String spaceKey;

		public PathBits(String path)
		{
			spaceKey =
				(path.length() == SHORT_BLOG_PATH_PREFIX.length())
					? Confluence.getSiteHomeSpaceKey()
					: path.substring(SHORT_BLOG_PATH_PREFIX.length());
		}

		public String getSpaceKey()
		{
			return spaceKey;
		}
	}

	/**
	 * Any path with the prefix is considered, but it is claimed only if the resolved space is a
	 * theme space.
	 */
	public boolean handles(String pathString)
	{
		// First, check for a blog- prefix in the url
		if (!pathString.startsWith(SHORT_BLOG_PATH_PREFIX))
			return false;

		PathBits path = new PathBits(pathString);

		return ThemePress.isBravelix(path.getSpaceKey());
	}

	/**
	 * Return the viewblogs path for the current month, using the latest blog
	 * post up to now.
	 */
	public ConvertedPath getPath(String pathString)
	{
		// The lookup uses the current time as the period end, so the newest post up to now is
		// selected, or the space home page when there is none.
		PathBits path = new PathBits(pathString);

		BlogPost blogpost =
			Confluence.findPreviousBlogPost(path.getSpaceKey(),
				getPeriodEnd(path).getTime());

		ConvertedPath convertedPath = new ConvertedPath(NEW_PATH);

		convertedPath.addParameter("pageId",
			blogpost != null
				? blogpost.getIdAsString()
				: Confluence.getSpace(path.getSpaceKey()).getHomePage()
					.getIdAsString());

		convertedPath.addParameter("spaceKey", path.getSpaceKey());
		// Year and month are the current ones, and no day is sent, so the index covers the whole
		// month.
		convertedPath.addParameter("year", String.valueOf(BravelixDate.getYear()));
		convertedPath.addParameter("month", String.valueOf(BravelixDate
				.getMonth()));

		return convertedPath;
	}

	public Calendar getPeriodStart(PathBits path)
	{
		Calendar calendar = Calendar.getInstance();

		// Calendar.MONTH is from 0 to 11, and set() below expects the same range.
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);

		/* Clear all fields so the start is midnight on the first of the
		 * current month. */
		calendar.clear();

		calendar.set(year, month, 1);
		return calendar;
	}

	/**
	 * The period ends now, not at the end of the month.
	 */
	public Calendar getPeriodEnd(PathBits path)
	{
		return Calendar.getInstance();
	}
}
