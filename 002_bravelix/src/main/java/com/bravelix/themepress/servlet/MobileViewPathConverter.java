/*
 * Redirects phone visitors from a display-servlet page path to the URL of that page's mobile phone
 * version. The handles method gates conversion in a set order: phone client, non-empty path,
 * servlet path "/display", no ".mobile.phone" ending, exactly two path segments, and an existing
 * phone version. getPath then parses the path again and returns the phone version's page URL. The
 * inner DisplayPath splits the path into space key and page title and looks the page up on every
 * call.
 */
package com.bravelix.themepress.servlet;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.servlet.simpledisplay.ConvertedPath;
import com.atlassian.confluence.servlet.simpledisplay.PathConverter;
import com.atlassian.confluence.util.HtmlUtil;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixMobile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.model.PageWrapper;

import java.util.StringTokenizer;

public class MobileViewPathConverter implements PathConverter
{
	protected static final String DISPLAY_SERVLET_PATH = "/display";

	protected ConversionContext conversionContext;

	public ConversionContext getConversionContext()
	{
		return conversionContext;
	}

	public ConvertedPath getPath(String pathString)
	{
		DisplayPath path = new DisplayPath(pathString);
		// A new DisplayPath is built here, so the page lookup done in handles is repeated.
		return new ConvertedPath(Confluence.getPageURL(path.getMobilePhoneVersion(), false));
	}

	public boolean handles(String pathString)
	{
		if (!BravelixMobile.isPhone() || !BravelixString.isSet(pathString))
		{
			return false;
		}

		// Only handle requests to the display servlet
		if (!DISPLAY_SERVLET_PATH.equals(Confluence.getServletPath()))
		{
			return false;
		}

		// Avoid infinite loop - don't redirect if it's already the mobile version
		if (pathString.endsWith(".mobile.phone"))
		{
			return false;
		}

		// Only handle page views (not site icons, attachments)
		StringTokenizer st = new StringTokenizer(pathString, "/");
		// StringTokenizer skips empty tokens. "ds/Home" and "/ds//Home" both give 2 tokens and
		// pass, while "ds/Home/extra" gives 3 and is rejected.
		if (st.countTokens() != 2)
		{
			return false;
		}

		return new DisplayPath(pathString).hasMobilePhoneVersion();
	}

	public void setConversionContext(ConversionContext conversionContext)
	{
		this.conversionContext = conversionContext;
	}

	protected class DisplayPath
	{
		protected String spaceKey;

		protected String pageTitle;

		public DisplayPath(String path)
		{
			try
			{
				StringTokenizer st = new StringTokenizer(path, "/");
				// If the path has fewer than two tokens, nextToken throws. That exception is
				// logged below and leaves spaceKey or pageTitle null.
				setSpaceKey(st.nextToken());
				setPageTitle(st.nextToken());
			}
			catch (Exception ex)
			{
				BravelixLog.logError("Failed to parse attachment path.", ex);
			}
		}

		public Page getMobilePhoneVersion()
		{
			return PageWrapper.getMobilePhoneVersion(getPage());
		}

		public Page getPage()
		{
			return Confluence.getPage(getSpaceKey(), getPageTitle());
		}

		public String getPageTitle()
		{
			return pageTitle;
		}

		public String getSpaceKey()
		{
			return spaceKey;
		}

		public boolean hasMobilePhoneVersion()
		{
			return (getMobilePhoneVersion() != null);
		}

		public void setPageTitle(String pageTitle)
		{
			pageTitle = HtmlUtil.urlDecode(pageTitle);
			// Placeholders are replaced only after URL decoding. For example,
			// "A%26forwardslash%3BB" decodes to "A&forwardslash;B" and then becomes "A/B".
			pageTitle = pageTitle.replaceAll("&forwardslash;", "/");
			// In replaceAll, backslash is an escape character in the replacement text. So "\\\\"
			// in the source inserts a single backslash.
			pageTitle = pageTitle.replaceAll("&backwardslash;", "\\\\");
			this.pageTitle = pageTitle;
		}

		public void setSpaceKey(String spaceKey)
		{
			this.spaceKey = spaceKey;
		}
	}
}
