/*
 * Drives the running host over HTTP through the get helper of HostTest, which takes a path and
 * optional user:password credentials, to check that a seed user sees rendered pages and that
 * restricted content stays closed to anonymous and unauthorised users.
 */
package com.bravelix.core.confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.plugin.PluginAccessor;
import com.bravelix.HostTest;

import java.net.http.HttpResponse;

import host.Site;

import org.junit.jupiter.api.Test;

class LauncherTest extends HostTest {

	@Test
	void aSeedUserLogsInAndSeesThePageRendered() throws Exception {
		// The theme plugin must be enabled before the rendered markup is checked.
		assertTrue(((PluginAccessor) Site.component("pluginAccessor")).isPluginEnabled("com.bravelix.themepress"));
		HttpResponse<String> page = get("/display/DOC/Getting+Started", "sally:sally");
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("<h2 id=\"GettingStarted-Install\">Install</h2>"));
		assertTrue(page.body().contains("<li>Java 17</li>"));
		assertTrue(page.body().contains(">Configuration</a>"));
		HttpResponse<String> home = get("/display/DOC", null);
		assertTrue(home.body().contains("<img src=\"/download/attachments/"));
		// Because the leading .* is greedy, this pulls out the src of the last img tag on the
		// page.
		String logo = home.body().replaceAll("(?s).*<img src=\"([^\"]+)\".*", "$1");
		assertTrue(get(logo, null).body().startsWith("<svg"));
		// Wrong credentials give 401 even though the same page can be read anonymously.
		assertEquals(401, get("/display/DOC", "sally:wrong").statusCode());
	}

	@Test
	void aRestrictedPageIsClosedToAnonymousUsersAndOutsiders() throws Exception {
		// An anonymous request gets 401 with a Basic challenge, and the body must carry none of
		// the restricted text.
		HttpResponse<String> anonymous = get("/display/DOC/Internal+Notes", null);
		assertEquals(401, anonymous.statusCode());
		assertTrue(anonymous.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));
		assertFalse(anonymous.body().contains("Only the team"));
		long id = Confluence.getPage("DOC", "Internal Notes").getId();
		// The id-based address is checked too, so the restriction holds on both forms of the page
		// URL.
		assertEquals(401, get("/pages/viewpage.action?pageId=" + id, null).statusCode());
		// A signed-in user without view permission gets 403 instead of 401.
		assertEquals(403, get("/display/DOC/Internal+Notes", "bob:bob").statusCode());
		assertTrue(get("/display/DOC/Internal+Notes", "sally:sally").body().contains("Only the team reads this."));
		// The restricted page's title must not show up in the space home seen anonymously.
		assertFalse(get("/display/DOC", null).body().contains("Internal Notes"));
		assertEquals(401, get("/display/TEAM", null).statusCode());
	}
}
