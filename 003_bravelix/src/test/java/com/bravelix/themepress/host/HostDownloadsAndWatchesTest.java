/*
 * Checks download and watch links as users follow them: a temporary file served only to the user
 * it was granted to, and the watch-space macro's links that add and remove sally's watch on DOC.
 * Each test takes its links from the rendered HTML with href(), so it follows exactly what the
 * page offers.
 */
package com.bravelix.themepress.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravelix.HostTest;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Both tests act only through HostTest's HTTP helpers and the pages' own links.
 */
class HostDownloadsAndWatchesTest extends HostTest {

	/**
	 * The download screen grants admin a temporary file and links to it.
	 */
	@Test
	void aDownloadIsServedOnlyToTheUserItWasGrantedTo() throws Exception {
		String screen = get("/plugins/bravelix/themepress/downloadspacelist.action", "admin:admin").body();
		String link = href(screen, "/download/");
		assertTrue(link.startsWith("/download/temp/themed-spaces.tsv"));
		HttpResponse<String> file = get(link, "admin:admin");
		assertEquals(200, file.statusCode());
		// The file is tab-separated and begins with its header row.
		assertTrue(file.body().startsWith("Space key\tSpace name"));
		// The same link is refused with 403 to bob and to an anonymous visitor.
		assertEquals(403, get(link, "bob:bob").statusCode());
		assertEquals(403, get(link, null).statusCode());
		// A temporary file never granted is refused even to admin.
		assertEquals(403, get("/download/temp/nothing-granted.txt", "admin:admin").statusCode());
	}

	@Test
	void theWatchSpaceMacroLinksToTheActionsThatWatchAndUnwatchTheSpace() throws Exception {
		// Watching is tracked per user, so sally's watch below does not change what bob sees.
		String page = get("/display/DOC/Toolkit+Macros", "sally:sally").body();
		assertTrue(page.contains("Not watching this space"));
		String watch = href(page, "/plugins/bravelix/themepress/addspacenotification.action");
		// The watch link sends an anonymous visitor to login instead of watching.
		assertTrue(get(watch, null).headers().firstValue("Location").orElse("").startsWith("/login.action"));
		// For sally the action answers with a page that links back to "Toolkit Macros".
		assertTrue(get(watch, "sally:sally").body().contains(">Toolkit Macros</a>"));
		page = get("/display/DOC/Toolkit+Macros", "sally:sally").body();
		assertTrue(page.contains("Watching this space"));
		assertTrue(get("/display/DOC/Toolkit+Macros", "bob:bob").body().contains("Not watching this space"));
		// Once sally watches, the page offers the unwatch link instead.
		String unwatch = href(page, "/plugins/bravelix/themepress/removespacenotification.action");
		assertEquals(200, get(unwatch, "sally:sally").statusCode());
		assertTrue(get("/display/DOC/Toolkit+Macros", "sally:sally").body().contains("Not watching this space"));
	}

	/**
	 * Returns the first link starting with start. indexOf gives -1 when none exists, and -1 + 6 =
	 * 5, so the assert detects a missing link. The value ends at the next quote, and &amp; is
	 * turned back into &.
	 */
	private static String href(String html, String start) {
		int at = html.indexOf("href=\"" + start) + 6;
		assertTrue(at > 5, "no link to " + start);
		return html.substring(at, html.indexOf('"', at)).replace("&amp;", "&");
	}
}
