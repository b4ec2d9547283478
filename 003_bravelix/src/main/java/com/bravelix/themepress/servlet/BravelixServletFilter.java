/*
 * Answers page requests itself: a page the user may not view gets a 404, a ThemePress page is
 * fetched from Confluence's own view URL with its body swapped for freshly rendered content, and
 * any other page is sent as its rendered content alone. Both served paths set a byte-accurate
 * Content-Length and one-year cache headers before writing. getPage offers a separate lookup by
 * pageId or display path.
 */
package com.bravelix.themepress.servlet;

import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.model.PageWrapper;
import com.bravelix.themepress.util.ThemePress;

import java.io.IOException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BravelixServletFilter implements Filter
{
	/**
	 * The l suffix makes the product long; as an int it would overflow, since 31,536,000,000
	 * exceeds 2,147,483,647.
	 */
	public static final long ONE_YEAR_IN_MILLISECONDS = 1000l*60*60*24*365; // 1000ms * 60(s) * 60(m) * 24(h) * 365(d)

	/**
	 * The page id is appended directly, giving for example /pages/viewpage.action?pageId=12345
	 * after the base URL.
	 */
	private static final String VIEW_PAGE_URL = "/pages/viewpage.action?pageId=";

	/**
	 * The page or blog post a request is for: its pageId parameter, else its display path
	 * (/display/KEY is the space's home page).
	 */
	public static AbstractPage getPage(HttpServletRequest request)
	{
		String pageId = request.getParameter("pageId");
		if (BravelixString.isSet(pageId))
		{
			return Confluence.getPageOrBlogPost(pageId);
		}
		// The context path is stripped so the pattern sees paths like /display/DOCS wherever the
		// application is mounted.
		String path = request.getRequestURI().substring(request.getContextPath().length());
		// Matches /display/DOCS or /display/DOCS/ but not /display/DOCS/Some+Page, which falls
		// through to the URL lookup; the captured key is URL-decoded before use.
		Matcher spaceHome = Pattern.compile("^/display/([^/]+)/?$").matcher(path);
		if (spaceHome.find())
		{
			return Confluence.getSpaceHomePage(Confluence.urlDecode(spaceHome.group(1)));
		}
		return Confluence.getPageForUrl(path);
	}

	public void init(FilterConfig filterConfig) throws ServletException
	{
	}

	/**
	 * No branch calls filterChain.doFilter, so every request reaching this filter is answered
	 * here.
	 */
	public void doFilter(ServletRequest aRequest, ServletResponse aResponse, FilterChain filterChain) throws IOException
	{
		String pageId = aRequest.getParameter("pageId");
		AbstractPage abstractPage = PageWrapper.get(pageId).getConfluencePage();

		if (!ThemePress.canView(abstractPage))
		{
			((HttpServletResponse) aResponse).sendError(HttpServletResponse.SC_NOT_FOUND);
		}
		else if (ThemePress.isThemePress(abstractPage))
		{
			serveRemoteRendering(abstractPage, (HttpServletRequest) aRequest, (HttpServletResponse) aResponse);
		}
		else
		{
			serveWithoutRendering(abstractPage, (HttpServletRequest) aRequest, (HttpServletResponse) aResponse);
		}
	}

	public void destroy()
	{
	}

	protected void serveRemoteRendering(AbstractPage abstractPage, HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException
	{
		URL url = new URL(Confluence.getBaseUrl() + VIEW_PAGE_URL + abstractPage.getId());

		// the page is fetched as the user who asks for it, signed in by session or by header
		Connection connection = Jsoup.connect(url.toString());
		// Headers absent from the request are skipped rather than sent empty.
		for (String header : new String[] { "Cookie", "Authorization" })
		{
			if (aRequest.getHeader(header) != null)
			{
				connection.header(header, aRequest.getHeader(header));
			}
		}
		Document document = connection.get();

		document = replaceBody(document, abstractPage);

		String htmlString = document.toString();

		// Content-Length counts bytes in the response encoding, not characters: in UTF-8 a page
		// containing "é" is one byte longer than its string length.
		aResponse.setHeader("Content-Length", Long.toString(htmlString.getBytes(aResponse.getCharacterEncoding()).length));

		// Headers are set before the body is written, since changes made after the response is
		// committed have no effect.
		setDistantExpiration(aResponse);

		aResponse.getWriter().print(htmlString);
		aResponse.getWriter().flush();
	}

	private Document replaceBody(Document document, AbstractPage abstractPage)
	{
		Element body = document.body();
		Elements children = body.children();
		// Only element children are removed, so the head with its styles and scripts is kept, and
		// text nodes sitting directly in the body remain.
		children.remove();

		Renderer renderer = Confluence.getViewRenderer();
		// jsoup parses the rendered XHTML string and appends it as the body's new content.
		body.append(renderer.render(abstractPage));

		return document;
	}

	protected void setDistantExpiration(HttpServletResponse aResponse)
	{
		// Expires is an absolute time one year from now; Cache-Control states the same span as
		// 31,536,000 seconds.
		aResponse.setDateHeader("Expires", System.currentTimeMillis() + ONE_YEAR_IN_MILLISECONDS);
		// max-age is given in seconds
		aResponse.setHeader("Cache-Control", "max-age=" + ONE_YEAR_IN_MILLISECONDS / 1000);
	}

	protected void serveWithoutRendering(AbstractPage abstractPage, HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException
	{
		Renderer renderer = Confluence.getViewRenderer();
		// Only the rendered page content is sent here, without the surrounding Confluence page.
		String requestedResource = renderer.render(abstractPage);

		aResponse.setHeader("Content-Length", Long.toString(requestedResource.getBytes(aResponse.getCharacterEncoding()).length));

		setDistantExpiration(aResponse);

		aResponse.getWriter().print(requestedResource);
		aResponse.getWriter().flush();
	}
}
