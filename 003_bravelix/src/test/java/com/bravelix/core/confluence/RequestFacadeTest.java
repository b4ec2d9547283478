/*
 * Tests the facade's request-bound helpers: cookies, headers, the servlet path, page URLs and
 * phone detection. The static request builder fakes an HttpServletRequest with a dynamic proxy,
 * and the tests install it through ServletContextThreadLocal; the after-each step clears it so no
 * request carries over into the next test, whose first checks expect the behaviour with no request
 * present.
 */
package com.bravelix.core.confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.bravelix.core.util.BravelixMobile;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RequestFacadeTest {

	@BeforeEach
	void startSite() {
		host.Site.reset();
	}

	@AfterEach
	void endRequest() {
		ServletContextThreadLocal.setRequest(null);
	}

	/** A request at context path /wiki with the given headers and cookies. */
	static HttpServletRequest request(String servletPath, Map<String, String> headers, Cookie... cookies) {
		// The proxy answers six methods by name and returns null for any other, so the fake suits
		// only helpers that stick to these six; a null for a primitive return type makes the proxy
		// throw.
		return (HttpServletRequest) Proxy.newProxyInstance(RequestFacadeTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> switch (method.getName()) {
					case "getContextPath" -> "/wiki";
					case "getServletPath" -> servletPath;
					case "getServerName" -> "wiki.example.com";
					case "getCookies" -> cookies;
					// Header lookup uses the map key exactly, so tests must give header names in
					// the case the code asks for.
					case "getHeader" -> headers.get(args[0]);
					case "getHeaderNames" -> Collections.enumeration(headers.keySet());
					default -> null;
				});
	}

	@Test
	void cookiesAndHeadersComeFromTheCurrentRequest() {
		// With no request installed, the cookie is null and the context path is empty.
		assertNull(Confluence.getCookie("lang"));
		assertEquals("", Confluence.getContextPath());
		ServletContextThreadLocal.setRequest(request("/display", Map.of("Cache-Control", "max-age=0"),
				new Cookie("lang", "de"), new Cookie("other", "x")));
		assertEquals("de", Confluence.getCookie("lang").getValue());
		assertEquals("x", Confluence.getCookieValue("other"));
		assertNull(Confluence.getCookieValue("missing"));
		assertEquals(Map.of("lang", "de", "other", "x"), Confluence.getCookieMap());
		// A Cache-Control of max-age=0 counts as a browser reload; the later request with no
		// headers does not.
		assertTrue(Confluence.isBrowserReload());
		assertEquals("/display", Confluence.getServletPath());
		assertFalse(Confluence.isViewingAdminConsole());
		ServletContextThreadLocal.setRequest(request("/admin/console.action", Map.of()));
		assertTrue(Confluence.isViewingAdminConsole());
		assertFalse(Confluence.isBrowserReload());
	}

	@Test
	void pagesAndBlogPostsHaveDisplayUrlsThatLeadBackToThem() {
		SpaceManager spaces = host.Site.component("spaceManager");
		PageManager pages = host.Site.component("pageManager");
		Space space = new Space("DOC");
		spaces.saveSpace(space);
		Page page = new Page();
		page.setSpace(space);
		// The slash in the title is expected to be encoded in the URL rather than kept as a path
		// separator.
		page.setTitle("Plans a/b");
		pages.store(page);
		BlogPost blogPost = new BlogPost();
		blogPost.setSpace(space);
		blogPost.setTitle("News");
		// GregorianCalendar months start at zero, so 2 is March, which shows as 03 in the blog
		// post URL.
		blogPost.setCreationDate(new GregorianCalendar(2024, 2, 5).getTime());
		pages.store(blogPost);
		// This request supplies the /wiki context path that begins every expected URL.
		ServletContextThreadLocal.setRequest(request("/display", Map.of()));

		String pageUrl = Confluence.getPageURL(page);
		assertEquals("/wiki/display/DOC/Plans+a%26forwardslash%3Bb", pageUrl);
		assertEquals(pageUrl, Confluence.getUrlPath(page));
		assertEquals(pageUrl, Confluence.getPageURL(page.getIdAsString()));
		assertEquals("/wiki/display/DOC/2024/03/05/News", Confluence.getPageURL(blogPost));
		// Lookup is expected to accept the relative URL, an absolute URL on the request's server
		// name, a path without the context path, a fragment and a pageId URL; another host or a
		// different date gives null.
		assertSame(page, Confluence.getPageForUrl(pageUrl));
		assertSame(page, Confluence.getPageForUrl("https://wiki.example.com" + pageUrl));
		assertNull(Confluence.getPageForUrl("https://elsewhere.org" + pageUrl));
		assertSame(blogPost, Confluence.getPageForUrl("/display/DOC/2024/03/05/News#top"));
		assertSame(blogPost, Confluence.getPageForUrl("/wiki/pages/viewpage.action?pageId=" + blogPost.getId()));
		assertNull(Confluence.getPageForUrl("/display/DOC/2024/03/06/News"));
	}

	@Test
	void phonesAreToldFromTabletsAndDesktopsByUserAgent() {
		// With no request installed, the check reports no phone.
		assertFalse(BravelixMobile.isPhone());
		// Each phone agent holds the Mobile token and none of the other agents does, covering a
		// tablet of each kind and a desktop.
		String[] phones = { "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) Mobile/15E148",
				"Mozilla/5.0 (Linux; Android 14; Pixel 8) Chrome/120.0 Mobile Safari/537.36" };
		String[] others = { "Mozilla/5.0 (iPad; CPU OS 17_0 like Mac OS X) Safari/604.1",
				"Mozilla/5.0 (Linux; Android 14; SM-X710) Chrome/120.0 Safari/537.36",
				"Mozilla/5.0 (Windows NT 10.0; Win64; x64) Chrome/120.0" };
		for (String agent : phones) {
			assertTrue(BravelixMobile.isPhone(request("/display", Map.of("User-Agent", agent))), agent);
		}
		for (String agent : others) {
			assertFalse(BravelixMobile.isPhone(request("/display", Map.of("User-Agent", agent))), agent);
		}
		// The no-argument form reads the user agent from the request in the thread-local.
		ServletContextThreadLocal.setRequest(request("/display", Map.of("User-Agent", phones[0])));
		assertTrue(BravelixMobile.isPhone());
	}
}
