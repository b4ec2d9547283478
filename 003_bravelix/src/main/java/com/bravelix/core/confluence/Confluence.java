package com.bravelix.core.confluence;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.security.GateKeeper;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.struts.xsrf.XsrfTokenGenerator;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The plug-in's one way into the host: static calls over the host's managers, which it finds by
 * their bean names.
 */
public class Confluence {

	protected static Object component(String beanName) {
		return ContainerManager.getComponent(beanName);
	}

	public static PageManager getPageManager() {
		return (PageManager) component("pageManager");
	}

	public static SpaceManager getSpaceManager() {
		return (SpaceManager) component("spaceManager");
	}

	public static I18NBean getI18NBean() {
		return (I18NBean) component("i18NBean");
	}

	public static EventPublisher getEventPublisher() {
		return (EventPublisher) component("eventPublisher");
	}

	// ===== pages, blog posts, versions, drafts, comments =====

	// ===== spaces =====

	// ===== users, groups, permissions =====

	// ===== labels =====

	// ===== attachments, images =====

	// ===== search =====

	// ===== rendering, storage format, macros, velocity =====

	// ===== request, URLs, cookies =====
	/** The request the current thread serves; null outside a request, as in a scheduled job. */
	protected static HttpServletRequest getHttpRequest() {
		return ServletContextThreadLocal.getRequest();
	}

	/** "" outside a request, and for a site served at the root. */
	public static String getContextPath() {
		HttpServletRequest request = getHttpRequest();
		return request == null || request.getContextPath() == null ? "" : request.getContextPath();
	}

	public static String getServletPath() {
		HttpServletRequest request = getHttpRequest();
		return request == null ? null : request.getServletPath();
	}

	/** The path under the context path, without its query. */
	protected static String getRequestPath() {
		HttpServletRequest request = getHttpRequest();
		if (request == null) {
			return "";
		}
		String path = request.getServletPath() == null ? "" : request.getServletPath();
		return request.getPathInfo() == null ? path : path + request.getPathInfo();
	}

	public static Cookie getCookie(String name) {
		HttpServletRequest request = getHttpRequest();
		Cookie[] cookies = request == null ? null : request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(name)) {
					return cookie;
				}
			}
		}
		return null;
	}

	public static String getCookieValue(String name) {
		Cookie cookie = getCookie(name);
		return cookie == null ? null : cookie.getValue();
	}

	/** Every cookie of the current request by name, to send on with a request of our own. */
	public static Map<String, String> getCookieMap() {
		Map<String, String> map = new LinkedHashMap<>();
		HttpServletRequest request = getHttpRequest();
		Cookie[] cookies = request == null ? null : request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				map.put(cookie.getName(), cookie.getValue());
			}
		}
		return map;
	}

	/**
	 * Expires the cookie at the site's root path and, when the site has a context path, at that
	 * path too, since a browser drops a cookie only for the path it was set with.
	 */
	public static void removeCookie(HttpServletResponse response, String name) {
		String contextPath = getContextPath();
		for (String path : contextPath.isEmpty() ? List.of("/") : List.of("/", contextPath)) {
			Cookie cookie = new Cookie(name, "");
			cookie.setPath(path);
			cookie.setMaxAge(0);
			response.addCookie(cookie);
		}
	}

	public static List<String> getHttpRequestHeaderNames() {
		HttpServletRequest request = getHttpRequest();
		return request == null || request.getHeaderNames() == null ? new ArrayList<>()
				: Collections.list(request.getHeaderNames());
	}

	public static String getHttpRequestHeaderValue(String name) {
		HttpServletRequest request = getHttpRequest();
		return request == null ? null : request.getHeader(name);
	}

	public static String getHttpRequestParameter(String name) {
		HttpServletRequest request = getHttpRequest();
		return request == null ? null : request.getParameter(name);
	}

	/** A reload asks the browser's cache to check again: Cache-Control max-age=0 or no-cache, or Pragma no-cache. */
	public static boolean isBrowserReload() {
		String cacheControl = String.valueOf(getHttpRequestHeaderValue("Cache-Control")).toLowerCase();
		return cacheControl.contains("max-age=0") || cacheControl.contains("no-cache")
				|| String.valueOf(getHttpRequestHeaderValue("Pragma")).toLowerCase().contains("no-cache");
	}

	/** A page rendered for a client of the host's remote APIs (REST, RPC) rather than for a page view in the site. */
	public static boolean isRemotePageView() {
		String path = getRequestPath();
		return path.startsWith("/rest/") || path.startsWith("/rpc/");
	}

	public static boolean isViewingAdminConsole() {
		return getRequestPath().startsWith("/admin/");
	}

	public static String getToken(XsrfTokenGenerator xsrfTokenGenerator, HttpServletRequest request) {
		return xsrfTokenGenerator.generateToken(request);
	}

	public static GateKeeper getGateKeeper() {
		return (GateKeeper) component("gateKeeper");
	}

	/** A text that is not well encoded (a lone '%') is given back as it is. */
	public static String urlDecode(String text) {
		try {
			return HtmlUtil.urlDecode(text);
		} catch (IllegalArgumentException ex) {
			return text;
		}
	}

	/**
	 * The path under the context path at which the site shows a page (/display/KEY/Title) or a
	 * blog post (/display/KEY/yyyy/MM/dd/Title). Slashes in a title are written as
	 * &forwardslash; and &backwardslash;, as the display path converters read them back.
	 */
	protected static String getPagePath(AbstractPage abstractPage) {
		String title = abstractPage.getTitle().replace("/", "&forwardslash;").replace("\\", "&backwardslash;");
		String date = abstractPage instanceof BlogPost ? ((BlogPost) abstractPage).getDatePath() + "/" : "";
		return "/display/" + abstractPage.getSpaceKey() + "/" + date + HtmlUtil.urlEncode(title);
	}

	/** The path under the context path of a page, blog post or comment; other content keeps its own. */
	protected static String getContentPath(ContentEntityObject content) {
		if (content instanceof Comment && ((Comment) content).getContainer() != null) {
			String path = getContentPath(((Comment) content).getContainer());
			return path + (path.contains("?") ? "&" : "?") + "focusedCommentId=" + content.getId()
					+ "#comment-" + content.getId();
		}
		return content instanceof AbstractPage ? getPagePath((AbstractPage) content) : content.getUrlPath();
	}

	/** The link a browser in the site follows to the page: context path and page path. */
	public static String getPageURL(AbstractPage abstractPage) {
		return abstractPage == null ? null : getContextPath() + getPagePath(abstractPage);
	}

	public static String getPageURL(String pageIdString) {
		try {
			return pageIdString == null ? null
					: getPageURL(getPageManager().getAbstractPage(Long.parseLong(pageIdString.trim())));
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	/** Same as getPageURL for a page or blog post, so both name it by one key. */
	public static String getUrlPath(ContentEntityObject content) {
		return content == null ? null : getContextPath() + getContentPath(content);
	}

	public static String getUrlPath(ConfluenceUser user) {
		return user == null ? null : getContextPath() + "/display/~" + HtmlUtil.urlEncode(user.getName());
	}

	public static String getSpaceURL(Space space) {
		return space == null ? null : getContextPath() + space.getUrlPath();
	}

	public static String getPageLinkHTML(AbstractPage abstractPage) {
		return "<a href=\"" + HtmlUtil.htmlEncode(getPageURL(abstractPage)) + "\">"
				+ HtmlUtil.htmlEncode(abstractPage.getTitle()) + "</a>";
	}

	/**
	 * The page or blog post a link of this site names: /pages/viewpage.action?pageId=N or a
	 * display path, with or without the context path. An absolute link counts only when its host
	 * is the one the current request came to.
	 */
	public static AbstractPage getPageForUrl(String url) {
		if (url == null) {
			return null;
		}
		String path = url.trim();
		int scheme = path.indexOf("://");
		if (scheme >= 0) {
			HttpServletRequest request = getHttpRequest();
			int slash = path.indexOf('/', scheme + 3);
			String host = path.substring(scheme + 3, slash < 0 ? path.length() : slash).replaceAll(":\\d+$", "");
			if (request == null || !host.equalsIgnoreCase(request.getServerName())) {
				return null;
			}
			path = slash < 0 ? "/" : path.substring(slash);
		}
		String contextPath = getContextPath();
		if (!contextPath.isEmpty() && path.startsWith(contextPath + "/")) {
			path = path.substring(contextPath.length());
		}
		Matcher viewPage = Pattern.compile("^/pages/viewpage\\.action\\?(?:.*&)?pageId=(\\d+)").matcher(path);
		if (viewPage.find()) {
			return getPageManager().getAbstractPage(Long.parseLong(viewPage.group(1)));
		}
		Matcher display = Pattern.compile("^/display/([^/?#]+)/(?:(\\d{4}/\\d{2}/\\d{2})/)?([^/?#]+)").matcher(path);
		if (!display.find()) {
			return null;
		}
		String spaceKey = urlDecode(display.group(1));
		String title = urlDecode(display.group(3)).replace("&forwardslash;", "/").replace("&backwardslash;", "\\");
		if (display.group(2) == null) {
			return getPageManager().getPage(spaceKey, title);
		}
		Space space = getSpaceManager().getSpace(spaceKey);
		for (BlogPost blogPost : space == null ? List.<BlogPost>of() : getPageManager().getCurrent(BlogPost.class, space)) {
			if (title.equals(blogPost.getTitle()) && display.group(2).equals(blogPost.getDatePath())) {
				return blogPost;
			}
		}
		return null;
	}

	// ===== site, system, plug-ins, service accessors =====

	// ===== i18n, time, locale =====
	/** The locale the browser asks for, else the server's. */
	public static Locale getLocale() {
		HttpServletRequest request = getHttpRequest();
		return request == null || request.getLocale() == null ? Locale.getDefault() : request.getLocale();
	}

	public static TimeZone getSystemTimeZone() {
		return TimeZone.getDefault();
	}

	/** The site's time zone, which is the server's. */
	public static TimeZone getTimeZone() {
		return getSystemTimeZone();
	}

	public static Calendar getTimeNow(TimeZone timeZone) {
		return Calendar.getInstance(timeZone.getWrappedTimeZone());
	}

	public static Calendar getSystemTimeNow() {
		return getTimeNow(getSystemTimeZone());
	}

	/**
	 * A key with no text, or a host with no message bundles, gives the key itself.
	 */
	public static String getText(String key) {
		I18NBean i18n = getI18NBean();
		return i18n == null ? key : i18n.getText(key);
	}

	public static String getText(String key, Object[] args) {
		I18NBean i18n = getI18NBean();
		return i18n == null ? key : i18n.getText(key, args);
	}

	// ===== end =====
}
