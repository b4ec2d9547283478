/*
 * End-to-end HTTP tests on a HostTest site, sent as the site administrator through the
 * two-argument send. The first puts the site on the theme, gives DOC the splash theme and checks
 * where the architect pages fall around the page body. It also checks that a designer edit of a
 * theme property reaches the CSS bundle. The second adds a block and a two-column layer with the
 * designer and inspects the stored body; the third copies a theme over an edited copy and checks
 * its undo state.
 */
package com.bravelix.themepress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravelix.HostTest;
import com.bravelix.core.confluence.Confluence;

import java.net.http.HttpResponse;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The built-in themes, the architect pages and the designer on a fresh site, as a site administrator uses them. */
class ThemesTest extends HostTest {

	@Test
	void afterSetupASpacePageShowsItsThemeAndArchitectPagesRoundItsBody() throws Exception {
		// Defaults answer with a JSON success and the site theme action with a 302, both before
		// DOC is given splash.
		assertEquals("{\"success\":\"true\"}", send("POST", "/plugins/bravelix/themepress/adminsetupdefaults.action").body());
		assertEquals(302, send("POST", "/plugins/bravelix/themepress/adminsetupsitetheme.action").statusCode());
		assertEquals(302, send("POST", "/plugins/bravelix/themepress/settheme.action?spaceKey=DOC&themeName=splash").statusCode());
		String page = send("GET", "/display/DOC/Getting+Started").body();
		assertTrue(page.contains("<meta name=\"theme-press-theme\" content=\"splash\">"), page);
		// The page's own content is found by its first heading; parts are placed relative to it.
		int body = page.indexOf("<h2 id=\"GettingStarted-Install\">Install</h2>");
		int previous = -1;
		for (String part : new String[] { "header.Empty", "menu.Demo", "banner.Empty", "footer.Simple" }) {
			int at = page.indexOf("data-page-title=\".bravelix." + part + "\"");
			// previous starts at -1 so a missing part, with indexOf -1, fails. Header, menu and
			// banner must precede the body and the footer must follow it: for "footer.Simple", at
			// < body must be false.
			assertTrue(at > previous && (at < body) != part.startsWith("footer"), part);
			previous = at;
		}
		// the demo menu lists the spaces, the demo spaces among them; the layout adds its bottom layer
		assertTrue(page.contains("<a href=\"/display/brikitdemoSPLASH\">Splash Demo</a>"));
		// The layout's bottom layer comes after the page body.
		assertTrue(page.indexOf("id=\"community-layer-1\"") > body);
		assertTrue(page.contains("<p>Powered by Bravelix Theme Press</p>"));
		// the page links its theme's styles, and a designer change of a theme property reaches them
		send("POST", "/plugins/bravelix/themepress/editthemeproperty.action?themeName=splash&property=primaryColor&value=%23ab0000");
		// The bundle link is read again after the edit, and its styles must carry the new colour.
		Matcher css = Pattern.compile("href=\"(/plugins/servlet/themepress/cssbundle/[^\"]+)\"")
				.matcher(send("GET", "/display/DOC/Getting+Started").body());
		assertTrue(css.find());
		assertTrue(send("GET", css.group(1)).body().contains("a { color: #ab0000; }"));
	}

	@Test
	void theDesignerAddsABlockAfterThePageContent() throws Exception {
		long id = Confluence.getPage("DOC", "Configuration").getId();
		String before = Confluence.getBodyAsString(Confluence.getPage("DOC", "Configuration"));
		// blockId 0 with after=true adds a block following the existing content.
		String reply = send("POST", "/plugins/bravelix/themepress/addblock.action?blockId=0&after=true&pageId=" + id).body();
		assertTrue(reply.startsWith("{\"reload\":false,\"success\":true"), reply);
		assertFalse(reply.contains("-null"), reply);
		String after = Confluence.getBodyAsString(Confluence.getPage("DOC", "Configuration"));
		assertTrue(after.contains(before), after);
		assertTrue(after.indexOf("<p>New block</p>") > after.indexOf(before));
		// Splitting on the marker and subtracting one counts its occurrences: the original block
		// plus the new one gives 2.
		assertEquals(2, after.split("ac:name=\"content-block\"").length - 1);
		// a two-column layer from the defaults: each column and block gets an id of its own
		reply = send("POST", "/plugins/bravelix/themepress/addlayer.action?layerId=0&after=true&layerType=layer-2&pageId=" + id).body();
		assertTrue(reply.startsWith("{\"reload\":false,\"success\":true"), reply);
		Set<String> ids = new HashSet<>();
		// Captures the id parameter that directly follows each content-column or content-block
		// opening tag.
		Matcher element = Pattern.compile("ac:name=\"content-(column|block)\"[^>]*><ac:parameter ac:name=\"id\">([^<]+)<")
				.matcher(Confluence.getBodyAsString(Confluence.getPage("DOC", "Configuration")));
		int count = 0;
		for (; element.find(); count++) {
			ids.add(element.group(2));
		}
		// 7 columns and blocks in all, and a set of the same size shows no id repeats.
		assertEquals(7, count);
		assertEquals(count, ids.size());
	}

	@Test
	void aThemeCopiedOverAnotherLeavesItNoStaleUndo() throws Exception {
		send("POST", "/plugins/bravelix/themepress/copytheme.action?themeName=vanilla&newThemeName=vanilla2");
		send("POST", "/plugins/bravelix/themepress/editthemeproperty.action?themeName=vanilla2&property=primaryColor&value=%23ab0000");
		// force=true copies over the existing vanilla2, and the status must then report no undo
		// left from the earlier colour edit.
		send("POST", "/plugins/bravelix/themepress/copytheme.action?themeName=vanilla&newThemeName=vanilla2&force=true");
		String status = send("POST", "/plugins/bravelix/themepress/themepropertystatus.action?themeName=vanilla2").body();
		assertTrue(status.contains("\"undo\":false"), status);
	}

	/**
	 * Sends as admin with no request body.
	 */
	private static HttpResponse<String> send(String method, String path) throws Exception {
		return send(method, path, "admin:admin", null);
	}
}
