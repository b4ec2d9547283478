package com.bravelix.themepress.macros;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.seo.util.BravelixSEO;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import host.Launcher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LayoutMacrosTest {

	private static Launcher launcher;

	@BeforeAll
	static void start() throws Exception {
		launcher = Launcher.start(0);
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.stop();
	}

	@Test
	void aLaidOutPageShowsItsLayerColumnsAndBlocks() throws Exception {
		String page = get("/display/DOC/Layout+Demo", "bob:bob");
		int layer = page.indexOf("<div class=\"bravelix-layer\" id=\"layer-1\"");
		int left = page.indexOf("<div class=\"bravelix-column\" id=\"column-1\"");
		int right = page.indexOf("<div class=\"bravelix-column\" id=\"column-2\"");
		assertTrue(layer >= 0 && layer < left && left < page.indexOf("id=\"block-1\"")
				&& page.indexOf("id=\"block-2\"") < right && right < page.indexOf("id=\"block-3\""), page);
		assertEquals(2, page.split("width:50%;").length - 1);
		assertTrue(page.contains("Comments: <span class=\"bravelix-page-comment-count\">1</span>"));
		assertTrue(page.contains("<span class=\"name\">Ada Admin</span>"));
		assertEquals("Our Layout", BravelixSEO.getWindowTitle(Confluence.getPage("DOC", "Layout Demo")));
	}

	@Test
	void aRestrictedSectionIsHiddenFromUsersNotListed() throws Exception {
		assertTrue(get("/display/DOC/Layout+Demo", "bob:bob").contains("bravelix-restrict-section"));
		String sally = get("/display/DOC/Layout+Demo", "sally:sally");
		assertTrue(sally.contains("Left block."));
		assertFalse(sally.contains("bravelix-restrict-section"));
	}

	private static String get(String path, String credentials) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.getPort() + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
				.build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode());
		return response.body();
	}
}
