/*
 * Turns blog date paths into viewblogs.action requests. handles parses the path with PathBits and
 * accepts only Bravelix spaces with plausible dates. getPath parses the path again, finds the
 * latest blog post at or before the end of the period, and builds the converted path from that
 * post's id plus the space key and date parts.
 */
package com.bravelix.themepress.servlet;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.servlet.simpledisplay.ConvertedPath;
import com.atlassian.confluence.servlet.simpledisplay.PathConverter;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixDate;
import com.bravelix.themepress.util.ThemePress;

import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * Converts blog date paths of the form space/YYYY/MM or space/YYYY/MM/DD to
 * the equivalent viewblogs.action URL for that period.
 */
public class BlogPathConverter implements PathConverter
{
	/** The viewblogs.action URL, which actually generates the page shown on
	 * /blog/YYYY/MM/DD/ URLs */
	protected static final String NEW_PATH = "/zen/blog/viewblogs.action";

	protected class PathBits
	{
		protected String spaceKey;

		protected int year;

		protected int month;

		protected int day;

		/**
		 * Reads the tokens in order and stops at the first missing or non-numeric one; any field
		 * not yet set stays null or 0. For SPACE/2021/06 the fourth nextToken throws, so day stays
		 * 0, which marks a whole-month path.
		 */
		public PathBits(String path)
		{
			try
			{
				StringTokenizer st = new StringTokenizer(path, "/");

				setSpaceKey(st.nextToken());
				setYear(Integer.parseInt(st.nextToken()));
				setMonth(Integer.parseInt(st.nextToken()));
				setDay(Integer.parseInt(st.nextToken()));
			}
			catch (Exception ex)
			{
				// INVALID PATH
			}
		}

		public String getSpaceKey()
		{
			return spaceKey;
		}

		public void setSpaceKey(String spaceKey)
		{
			this.spaceKey = spaceKey;
		}

		public int getYear()
		{
			return year;
		}

		public void setYear(int year)
		{
			this.year = year;
		}

		public int getMonth()
		{
			return month;
		}

		public void setMonth(int month)
		{
			this.month = month;
		}

		public int getDay()
		{
			return day;
		}

		public void setDay(int day)
		{
			this.day = day;
		}
	}

	public boolean handles(String pathString)
	{
		StringTokenizer st = new StringTokenizer(pathString, "/");
		// Only three or four segments are accepted, so SPACE/2021 and longer paths are rejected.
		if ((st.countTokens() < 3) || (st.countTokens() > 4))
			return false;

		PathBits path = new PathBits(pathString);
		if (!ThemePress.isBravelix(path.getSpaceKey()))
			return false;

		if (path.getYear() < 1970)
			return false;

		if ((path.getMonth() < 1) || (path.getMonth() > 12))
			return false;

		// Day 0 from a month path passes this check; only the upper bound of 31 is tested, not the
		// real length of the month.
		if (path.getDay() > 31)
			return false;

		return ThemePress.isBravelix(path.getSpaceKey());
	}

	/**
	 * Return the viewblogs path for the period specified by the path, using
	 * the latest blog post up to the end of that period.
	 */
	public ConvertedPath getPath(String pathString)
	{
		PathBits path = new PathBits(pathString);
		BlogPost blogpost =
			Confluence.findPreviousBlogPost(path.getSpaceKey(),
				getPeriodEnd(path).getTime());
		ConvertedPath convertedPath = new ConvertedPath(NEW_PATH);
		// If no post exists up to the end of the period, the space home page id is used so that
		// viewblogs.action still gets a pageId.
		convertedPath.addParameter("pageId",
			blogpost != null
				? blogpost.getIdAsString()
				: Confluence.getSpace(path.getSpaceKey()).getHomePage()
					.getIdAsString());
		convertedPath.addParameter("spaceKey", path.getSpaceKey());
		convertedPath.addParameter("year", String.valueOf(path.getYear()));
		convertedPath.addParameter("month", String.valueOf(path.getMonth()));
		// For month paths this sends day=0.
		convertedPath.addParameter("day", String.valueOf(path.getDay()));
		return convertedPath;
	}

	public Calendar getPeriodStart(PathBits path)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(path.getYear(), path.getMonth() - 1, Math.min(1, path
				.getDay()));
		return calendar;
	}

	public Calendar getPeriodEnd(PathBits path)
	{
		// The month is passed 1-based, as parsed, and day may be 0 for month paths.
		return BravelixDate.getPeriodEnd(path.getYear(), path.getMonth(), path
				.getDay());
	}
}
