/*
 * Renders the seeded Layout Demo page and checks how its layer, columns and blocks nest, along
 * with its comment count, author and SEO window title. It then checks that a restricted section
 * reaches bob but not sally.
 */
package com.bravelix.themepress.macros;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravelix.HostTest;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.seo.util.BravelixSEO;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class LayoutMacrosTest extends HostTest {

	@Test
	void aLaidOutPageShowsItsLayerColumnsAndBlocks() throws Exception {
		String page = view("/display/DOC/Layout+Demo", "bob:bob");
		// The checks compare positions in the HTML. Blocks 1 and 2 must fall between column 1 and
		// column 2, and block 3 must come after column 2. The layer >= 0 check catches a missing
		// layer.
		int layer = page.indexOf("<div class=\"bravelix-layer\" id=\"layer-1\"");
		int left = page.indexOf("<div class=\"bravelix-column\" id=\"column-1\"");
		int right = page.indexOf("<div class=\"bravelix-column\" id=\"column-2\"");
		assertTrue(layer >= 0 && layer < left && left < page.indexOf("id=\"block-1\"")
				&& page.indexOf("id=\"block-2\"") < right && right < page.indexOf("id=\"block-3\""), page);
		// Splitting on "width:50%;" gives one more piece than there are matches, so both columns
		// must be half width.
		assertEquals(2, page.split("width:50%;").length - 1);
		assertTrue(page.contains("Comments: <span class=\"bravelix-page-comment-count\">1</span>"));
		assertTrue(page.contains("<span class=\"name\">Ada Admin</span>"));
		assertEquals("Our Layout", BravelixSEO.getWindowTitle(Confluence.getPage("DOC", "Layout Demo")));
	}

	@Test
	void aRestrictedSectionIsHiddenFromUsersNotListed() throws Exception {
		assertTrue(view("/display/DOC/Layout+Demo", "bob:bob").contains("bravelix-restrict-section"));
		String sally = view("/display/DOC/Layout+Demo", "sally:sally");
		assertTrue(sally.contains("Left block."));
		assertFalse(sally.contains("bravelix-restrict-section"));
	}

	/**
	 * Fails the test on any status other than 200 before handing back the body.
	 */
	private static String view(String path, String credentials) throws Exception {
		HttpResponse<String> response = get(path, credentials);
		assertEquals(200, response.statusCode());
		return response.body();
	}
}
