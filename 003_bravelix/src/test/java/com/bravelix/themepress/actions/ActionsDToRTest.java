/*
 * Checks page-related actions over HTTP: tree and context data around a page, previous-page links,
 * edits that begin on an older version, and admin screens refused to non-admins. Each test calls
 * HostTest's get and send with "user:password" credentials, or with null for an anonymous request.
 * The edit test depends on its order, because each save raises the version that the next stale
 * edit is compared with.
 */
package com.bravelix.themepress.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravelix.HostTest;
import com.bravelix.core.confluence.Confluence;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Test methods run against the shared host; the edit test changes "Configuration", which other
 * tests may also read.
 */
class ActionsDToRTest extends HostTest {

	/**
	 * Path prefix of the ThemePress actions.
	 */
	private static final String NS = "/plugins/bravelix/themepress/";

	@Test
	void presentationAndContextActionsAnswerWithTheTreeAroundThePage() throws Exception {
		// "Configuration" is a child of "Getting Started", and the presentation data must name
		// that parent.
		long id = Confluence.getPage("DOC", "Configuration").getId();
		long parent = Confluence.getPage("DOC", "Getting Started").getId();
		String json = get(NS + "presentations.action?pageId=" + id, "bob:bob").body();
		assertTrue(json.contains("\"parentPageId\":\"" + parent + "\""));
		assertTrue(json.contains("\"success\":true") && json.contains("Configuration"));
		// The context answer carries the page's own id as a quoted string.
		assertTrue(get(NS + "pagecontext.action?pageId=" + id, "bob:bob").body().contains("\"id\":\"" + id + "\""));
		// a restricted page is closed to those who may not read it
		long internal = Confluence.getPage("DOC", "Internal Notes").getId();
		// bob may not read "Internal Notes", so the action answers with success false and gives
		// out no data.
		assertTrue(get(NS + "presentations.action?pageId=" + internal, "bob:bob").body().contains("\"success\":false"));
		// The previous page of "Configuration" is "Getting Started", and an anonymous request is
		// enough to see it.
		assertTrue(get(NS + "previouspage.action?pageId=" + id, null).body().contains(">Getting Started</a>"));
	}

	@Test
	void anEditFromAnOlderVersionIsMergedOrShownAsADiff() throws Exception {
		long id = Confluence.getPage("DOC", "Configuration").getId();
		String form = get("/pages/editpage.action?pageId=" + id, "sally:sally").body();
		// The edit form records the version it was opened on; the server compares this value with
		// the current version on save.
		assertTrue(form.contains("name=\"originalVersion\" value=\"1\""));
		// The first save from version 1 succeeds plainly and creates version 2, which redirects
		// with 302.
		assertEquals(302, edit(id, 1, "<p>Settings live in <strong>home/config.properties</strong>.</p><p>New line.</p>").statusCode());
		// begun on version 1, touching another paragraph: merged with version 2
		assertEquals(302, edit(id, 1, "<p>Settings now live in <strong>home/config.properties</strong>.</p>").statusCode());
		// The stored body after the merge must hold both edits: the reworded sentence and the new
		// paragraph from version 2.
		String body = Confluence.getPage("DOC", "Configuration").getBodyAsString();
		assertTrue(body.contains("Settings now live") && body.contains("New line."), body);
		// begun on version 1 again, changing the same paragraph: a diff, nothing saved
		HttpResponse<String> conflict = edit(id, 1, "<p>Something else.</p>");
		// This time both edits changed the same paragraph, so the form returns with a diff instead
		// of saving.
		assertTrue(conflict.body().contains("class=\"diff\""));
		assertFalse(Confluence.getPage("DOC", "Configuration").getBodyAsString().contains("Something else"));
		// A save with no credentials is sent to the login page and does not reach the edit logic.
		assertTrue(send("POST", "/pages/doeditpage.action", null, "pageId=" + id).headers().firstValue("Location").orElse("").startsWith("/login.action"));
	}

	@Test
	void adminScreensRefuseOthers() throws Exception {
		// Only admin gets the migration table; bob's answer must hold no table at all.
		assertTrue(get(NS + "migratemacros.action", "admin:admin").body().contains("<table class=\"migrate-macros\">"));
		assertFalse(get(NS + "migratemacros.action", "bob:bob").body().contains("<table"));
		// Restricting page designs in DOC is refused to bob with 403.
		assertEquals(403, get(NS + "restrictpagedesigns.action?key=DOC", "bob:bob").statusCode());
		// addlayer answers a GET with 405, so it accepts only other methods.
		assertEquals(405, get(NS + "addlayer.action?pageId=1", "admin:admin").statusCode());
	}

	/**
	 * Saves the page as sally, claiming the edit began on the given version; the content is
	 * URL-encoded as a form field.
	 */
	private static HttpResponse<String> edit(long id, int version, String content) throws Exception {
		return send("POST", "/pages/doeditpage.action", "sally:sally", "pageId=" + id + "&originalVersion=" + version
				+ "&wysiwygContent=" + URLEncoder.encode(content, StandardCharsets.UTF_8));
	}
}
