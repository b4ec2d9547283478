/*
 * Checks view counts and recently viewed lists built from the views the host records, then walks
 * the seeded Gallery and Layout Demo pages. On those pages it checks the image showcase, space
 * category, favourites, a library icon fetched and decoded as PNG, and a block diff and block
 * render taken from bob's seeded draft. Who asks matters: bob, sally, admin and anonymous requests
 * are expected to see different results.
 */
package com.bravelix.themepress.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravelix.HostTest;
import com.bravelix.core.confluence.Confluence;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The views the host records, and the seed's labelled image, space category, favourites, icon library and draft. */
class ViewsAndSeedGalleryTest extends HostTest {

	@Test
	void theViewCountAndRecentlyViewedComeFromTheViewsTheHostRecords() throws Exception {
		// bob views three DOC pages in this order, so his recently viewed list has a known order.
		for (String page : new String[] { "Documentation+Home", "Getting+Started", "Configuration" }) {
			get("/display/DOC/" + page, "bob:bob");
		}
		get("/display/DOC/Our+Community", null);
		String community = get("/display/DOC/Our+Community", "sally:sally").body();
		assertTrue(community.contains("Views: <span class=\"bravelix-page-view-count\">2</span>"), community);
		// recent() cuts out just the recently viewed list. bob's list must run newest first:
		// Gallery (this view), then Configuration, then Getting Started.
		String recent = recent(get("/display/DOC/Gallery", "bob:bob").body());
		assertTrue(recent.indexOf(">Gallery<") < recent.indexOf(">Configuration<")
				&& recent.indexOf(">Configuration<") < recent.indexOf(">Getting Started<"), recent);
		// Splitting on "<li>" gives one more piece than there are items, so the list must hold
		// exactly three entries. Documentation Home, bob's earliest view, is therefore not in it.
		assertEquals(3, recent.split("<li>").length - 1, recent);
		recent = recent(get("/display/DOC/Gallery", "sally:sally").body());
		// sally's list holds only her own views, Gallery and then Our Community. The anonymous
		// view does not appear for her. The pattern allows nothing after the second item because
		// recent() stops before "</ul>".
		assertTrue(recent.matches("(?s)<ul[^>]*>\\s*<li><a [^>]*>Gallery</a></li>\\s*<li><a [^>]*>Our Community</a></li>\\s*"), recent);
	}

	@Test
	void theGalleryShowsTheLabelledImageCategoriesFavouritesAndALibraryIcon() throws Exception {
		String gallery = get("/display/DOC/Gallery", "bob:bob").body();
		assertTrue(gallery.matches("(?s).*<div class=\"image-showcase\">\\s*<a href=\"/download/attachments/\\d+/dot.png\".*"), gallery);
		assertTrue(gallery.contains("alt=\"dot.png\"> dot.png</a>"), gallery);
		assertTrue(gallery.contains("<h4>Product</h4>\n<ul class=\"list-spaces\">\n<li><a href=\"/display/DOC\">Documentation</a>"));
		assertTrue(gallery.contains("<a class=\"user-specific-link\" href=\"/pages/viewpage.action?pageId="
				+ Confluence.getPage("DOC", "Getting Started").getId() + "\">Getting Started</a>"));
		assertTrue(gallery.contains("<ul class=\"list-favorites\">\n<li><a href=\"/pages/viewpage.action?pageId="
				+ Confluence.getPage("DOC", "Gallery").getId() + "\">Gallery</a>"));
		// The icon URL is taken from the first src attribute after the library-icon class. Adding
		// 5 skips the five characters of src=" and lands on the URL itself.
		int src = gallery.indexOf("src=\"", gallery.indexOf("class=\"library-icon\"")) + 5;
		HttpResponse<byte[]> icon = http.send(request(gallery.substring(src, gallery.indexOf('"', src)), "bob:bob").build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("image/png", icon.headers().firstValue("Content-Type").orElse(""));
		// The body is decoded as an image, so the test also proves the bytes are a readable PNG
		// that is 128 pixels wide.
		assertEquals(128, ImageIO.read(new ByteArrayInputStream(icon.body())).getWidth());
	}

	@Test
	void theDiffOfABlockShowsWhatTheSeedDraftChanged() throws Exception {
		// The admin asks to see bob's draft of block-1 and gets a diff that marks the old text as
		// deleted and bob's rewrite as added.
		String diff = get("/plugins/bravelix/themepress/viewblockdiffofdraft.action?blockId=block-1&username=bob&pageId="
				+ Confluence.getPage("DOC", "Layout Demo").getId(), "admin:admin").body();
		assertTrue(diff.contains("<del>Left block.</del></p><p class=\"diff-block-added\"><ins>Left block, as bob rewrote it.</ins>"), diff);
	}

	@Test
	void anotherUsersDraftIsNotShownToAPlainUser() throws Exception {
		// The same request made by sally must name no draft and must not leak bob's text.
		String diff = get("/plugins/bravelix/themepress/viewblockdiffofdraft.action?blockId=block-1&username=bob&pageId="
				+ Confluence.getPage("DOC", "Layout Demo").getId(), "sally:sally").body();
		assertTrue(diff.contains("No draft could be found") && !diff.contains("rewrote"), diff);
	}

	@Test
	void aBlockIsReadFromTheUsersDraftOfThePage() throws Exception {
		// The URL ends in "block-" so that a block number can be appended.
		String block = "/plugins/bravelix/themepress/renderasynchronousblock.action?pageId=" + Confluence.getPage("DOC", "Layout Demo").getId()
				+ "&blockId=block-";
		assertTrue(send("POST", block + 1, "bob:bob", null).body().contains("Left block, as bob rewrote it."));
		// Block 3 is expected to come out rendered, with its date inside a formatted-date span.
		assertTrue(send("POST", block + 3, "bob:bob", null).body().contains("<p>Created <span class=\"bravelix-formatted-date\">"));
		// sally has no draft of her own, so she gets the page's own text for block 1.
		String sallys = send("POST", block + 1, "sally:sally", null).body();
		assertTrue(sallys.contains("Left block.") && !sallys.contains("rewrote"), sallys);
	}

	/**
	 * Returns the text from the recently viewed list's opening tag up to, but not including, the
	 * first "</ul>" after it. If the list is absent, indexOf gives -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String recent(String page) {
		int at = page.indexOf("<ul class=\"recently-viewed\">");
		return page.substring(at, page.indexOf("</ul>", at));
	}
}
