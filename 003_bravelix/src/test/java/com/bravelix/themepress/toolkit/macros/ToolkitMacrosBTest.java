/*
 * Renders the seeded Toolkit Macros B page as bob, sally and an anonymous reader. It checks links,
 * greetings with the user's full name, children, space lists filtered by view permission,
 * attachments and a search scope.
 */
package com.bravelix.themepress.toolkit.macros;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravelix.HostTest;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class ToolkitMacrosBTest extends HostTest {

	@Test
	void theSeedPageShowsLinksPeopleChildrenSpacesAndFiles() throws Exception {
		HttpResponse<String> page = get("/display/DOC/Toolkit+Macros+B", "bob:bob");
		assertEquals(200, page.statusCode());
		String html = page.body();
		assertTrue(html.contains("href=\"/display/DOC/Getting+Started\">Read the guide</a>"), html);
		assertTrue(html.contains("href=\"/display/DOC/Getting+Started\">Start here</a>"));
		assertTrue(html.contains("href=\"https://example.com/\">Example site</a>"));
		assertTrue(html.contains("Hello, Bob Plain") && html.contains("Welcome, Bob Plain"));
		assertTrue(html.contains(">Configuration</a>"));
		assertTrue(html.contains("<a href=\"/display/DOC\">Documentation</a></li>"));
		assertTrue(html.contains("/download/attachments/") && html.contains(">chart.txt</a>"));
		// The search field is expected to carry both space keys, separated by a space.
		assertTrue(html.contains("name=\"where\" value=\"DOC TEAM\""));
		assertFalse(html.contains("Hidden note"));
		// Spaces are listed only where the reader may view them.
		assertFalse(html.contains("<a href=\"/display/TEAM\">Team</a>"));
		// sally may view TEAM, so the Team link appears for her.
		assertTrue(get("/display/DOC/Toolkit+Macros+B", "sally:sally").body().contains("<a href=\"/display/TEAM\">Team</a>"));
		String anonymous = get("/display/DOC/Toolkit+Macros+B", null).body();
		// An anonymous reader gets the greeting with no name in it.
		assertTrue(anonymous.contains("<span class=\"hello\">Hello</span>"));
	}
}
