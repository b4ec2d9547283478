package com.bravelix.themepress.toolkit.macros;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

class ToolkitMacrosBTest {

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
		assertTrue(html.contains("name=\"where\" value=\"DOC TEAM\""));
		assertFalse(html.contains("Hidden note"));
		// Spaces are listed only where the reader may view them.
		assertFalse(html.contains("<a href=\"/display/TEAM\">Team</a>"));
		assertTrue(get("/display/DOC/Toolkit+Macros+B", "sally:sally").body().contains("<a href=\"/display/TEAM\">Team</a>"));
		String anonymous = get("/display/DOC/Toolkit+Macros+B", null).body();
		assertTrue(anonymous.contains("<span class=\"hello\">Hello</span>"));
	}

	private static HttpResponse<String> get(String path, String credentials) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.getPort() + path));
		if (credentials != null) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
