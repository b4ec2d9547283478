/*
 * Checks how the plug-in bridges to host features. Page trees and children lists must list only
 * the children the reader may view. Every web-item link on the admin plug-in items page must
 * answer 200, and the time zone form must post to an action that works.
 */
package com.bravelix.themepress.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravelix.HostTest;
import com.bravelix.core.confluence.Confluence;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class BridgesTest extends HostTest {

	@Test
	void treesListOnlyTheChildrenTheReaderMayView() throws Exception {
		// "Internal Notes", a child of the tree's root, is restricted to team-members (sally, not bob)
		for (String user : new String[] { "bob:bob", "sally:sally" }) {
			// Splitting at list-children puts the page tree in the first part and the children
			// list in the second. This assumes the tree comes before the list in the page.
			String[] parts = get("/display/DOC/Site+Map", user).body().split("class=\"list-children\"");
			String tree = parts[0].substring(parts[0].indexOf("class=\"page-tree\""));
			assertTrue(tree.contains(">Getting Started</a>") && parts[1].contains(">Getting Started</a>"));
			// Only sally is a team member, so she alone should see Internal Notes in both the tree
			// and the list.
			boolean member = user.startsWith("sally");
			assertEquals(member, tree.contains("Internal Notes"), user);
			assertEquals(member, parts[1].contains("Internal Notes"), user);
			// move-element moves the element itself; copy-element would clone it
			assertTrue(parts[1].contains("appendChild(s);") && !parts[1].contains("cloneNode"));
		}
	}

	@Test
	void webItemAndFormLinksReachWorkingActions() throws Exception {
		long id = Confluence.getPage("DOC", "Site Map").getId();
		// Each web-item link is read from the admin page. Escaped "&amp;" is turned back into "&"
		// before the link is requested.
		Matcher links = Pattern.compile("class=\"web-item\"[^>]*><a href=\"([^\"]+)\"")
				.matcher(get("/admin/plugin-items?pageId=" + id, "admin:admin").body());
		int count = 0;
		while (links.find()) {
			String link = links.group(1).replace("&amp;", "&");
			assertEquals(200, get(link, "admin:admin").statusCode(), link);
			count++;
		}
		// At least three links must have been found and checked.
		assertTrue(count >= 3);
		Matcher form = Pattern.compile("class=\"timezone-selector\" method=\"post\" action=\"([^\"]+)\"")
				.matcher(get("/display/DOC/Site+Map", "bob:bob").body());
		assertTrue(form.find());
		// The form's action is posted with a time zone parameter and must reply with the
		// confirmation text.
		assertEquals("Your time zone was changed.", send("POST", form.group(1) + "?userTimeZone=Europe/Berlin", "bob:bob", null).body());
	}
}
