/*
 * Drives the theme plug-in through HTTP requests against a host provided by HostTest, and checks
 * the responses' bodies and status codes. The get and send helpers come from that base class; get
 * takes a path plus either null or a "user:password" string. Page ids, the space theme and the
 * signed-in user are set up directly through the Confluence API, ThemeManager and
 * AuthenticatedUserThreadLocal. The HTTP checks then observe how the plug-in's converters, page
 * filter, web items, jobs and page listener react.
 */
package com.bravelix.themepress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.bravelix.HostTest;
import com.bravelix.core.confluence.Confluence;

import java.net.CookieManager;
import java.net.http.HttpClient;

import host.Site;

import org.junit.jupiter.api.Test;

class WebTest extends HostTest {

	@Test
	void displayPathsGoThroughTheConvertersAndThePageFilterRendersByPageId() throws Exception {
		// The attachment's text is expected back unchanged as the body, while an attachment name
		// that does not exist must give 404 rather than an empty page.
		assertEquals("Release notes: the first version.",
				get("/display/attachment/DOC/Documentation+Home/notes.txt", null).body());
		assertEquals(404, get("/display/attachment/DOC/Documentation+Home/missing.txt", null).statusCode());
		// The id is read through the Confluence API so the filter is addressed purely by pageId.
		// The rendered heading's id joins the page title, without its space, to the heading text.
		long id = Confluence.getPage("DOC", "Getting Started").getId();
		assertTrue(get("/plugins/servlet/bravelix-servlet-filter?pageId=" + id, null).body()
				.contains("<h2 id=\"GettingStarted-Install\">Install</h2>"));
		// a restricted page is not shown to anyone else, and a themed page is fetched as the user signed in by session
		assertEquals(404, get("/plugins/servlet/bravelix-servlet-filter?pageId="
				+ Confluence.getPage("DOC", "Internal Notes").getId(), null).statusCode());
		// The CookieManager keeps the session cookie set by the login POST, so the later GET on
		// this same client is made as admin without credentials.
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		send(browser, "POST", "/plugins/bravelix/toolkit/simplelogin.action", null, "os_username=admin&os_password=admin");
		assertTrue(send(browser, "GET", "/plugins/servlet/bravelix-servlet-filter?pageId="
				+ Confluence.getPage("themepressdefault", ".bravelix.icons").getId(), null, null).body()
				.contains("<meta name=\"ajs-remote-user\" content=\"admin\">"));
	}

	@Test
	void webItemsFollowTheirConditions() throws Exception {
		String admin = get("/admin/plugin-items?spaceKey=TEAM", "admin:admin").body();
		assertTrue(admin.contains("/plugins/bravelix/themepress/choosetheme.action?spaceKey=TEAM"));
		assertFalse(admin.contains("id=\"bravelix-settings-space\""));
		assertTrue(get("/admin/plugin-items?spaceKey=TEAM", "sally:sally").body().contains("id=\"bravelix-choose-theme\""));
		// The same space gives sally the choose-theme item but not bob, so that item's condition
		// depends on who asks.
		assertFalse(get("/admin/plugin-items?spaceKey=TEAM", "bob:bob").body().contains("id=\"bravelix-choose-theme\""));
		// a space on the plug-in's theme: its settings item shows, and its pages use the plug-in's layout
		((ThemeManager) Site.component("themeManager")).setSpaceThemeKey("TEAM", "com.bravelix.themepress:theme-base");
		assertTrue(get("/admin/plugin-items?spaceKey=TEAM", "sally:sally").body().contains("id=\"bravelix-settings-space\""));
		assertTrue(get("/display/TEAM/Meeting+Notes", "sally:sally").body().contains("<body class=\"theme-press\">"));
	}

	@Test
	void jobsRunOnRequestOfAnAdministrator() throws Exception {
		// Each of the three job keys must answer "success"; trim drops surrounding whitespace from
		// the body.
		for (String job : new String[] { "cachePrunerJob", "instantPageCacheCleanerJob", "themeCacheCleanerJob" }) {
			assertEquals("success", get("/admin/runjob?key=" + job, "admin:admin").body().trim());
		}
		// A non-administrator asking to run a job gets 403.
		assertEquals(403, get("/admin/runjob?key=cachePrunerJob", "bob:bob").statusCode());
	}

	@Test
	void aNewArchitectPageIsLabelledByTheListener() {
		// Admin is set as the thread's user for the page creations and cleared in finally, so it
		// does not carry over to other code on this thread even when an assertion fails.
		AuthenticatedUserThreadLocal.set(Confluence.getUser("admin"));
		try {
			Page menu = Confluence.createPage(Confluence.getSpace("DOC"), ".bravelix.menu.Main", "<p>menu</p>", false, null);
			Page plain = Confluence.createPage(Confluence.getSpace("DOC"), "Plain", "<p>x</p>", false, null);
			// The page whose title starts with ".bravelix.menu." must carry theme-press-menu,
			// while the plainly titled page must have no labels at all.
			assertTrue(Confluence.hasLabel(menu, "theme-press-menu"));
			assertFalse(Confluence.hasLabels(plain));
		} finally {
			AuthenticatedUserThreadLocal.set(null);
		}
	}
}
