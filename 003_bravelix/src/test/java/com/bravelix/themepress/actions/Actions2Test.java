package com.bravelix.themepress.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravelix.core.confluence.Confluence;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import host.Launcher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Actions2Test {

	private static final String NS = "/plugins/bravelix/themepress/";
	private static Launcher launcher;
	private static final HttpClient http = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		launcher = Launcher.start(0);
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.stop();
	}

	@Test
	void presentationAndContextActionsAnswerWithTheTreeAroundThePage() throws Exception {
		long id = Confluence.getPage("DOC", "Configuration").getId();
		long parent = Confluence.getPage("DOC", "Getting Started").getId();
		String json = send("GET", NS + "presentations.action?pageId=" + id, null, null).body();
		assertTrue(json.contains("\"parentPageId\":\"" + parent + "\""));
		assertTrue(json.contains("\"success\":true") && json.contains("Configuration"));
		assertTrue(send("GET", NS + "pagecontext.action?pageId=" + id, null, null).body().contains("\"id\":\"" + id + "\""));
		// a restricted page is closed to those who may not read it
		long internal = Confluence.getPage("DOC", "Internal Notes").getId();
		assertTrue(send("GET", NS + "presentations.action?pageId=" + internal, "bob:bob", null).body().contains("\"success\":false"));
		assertTrue(send("GET", NS + "previouspage.action?pageId=" + id, null, null).body().contains(">Getting Started</a>"));
	}

	@Test
	void anEditFromAnOlderVersionIsMergedOrShownAsADiff() throws Exception {
		long id = Confluence.getPage("DOC", "Configuration").getId();
		String form = send("GET", "/pages/editpage.action?pageId=" + id, "sally:sally", null).body();
		assertTrue(form.contains("name=\"originalVersion\" value=\"1\""));
		assertEquals(302, edit(id, 1, "<p>Settings live in <strong>home/config.properties</strong>.</p><p>New line.</p>").statusCode());
		// begun on version 1, touching another paragraph: merged with version 2
		assertEquals(302, edit(id, 1, "<p>Settings now live in <strong>home/config.properties</strong>.</p>").statusCode());
		String body = Confluence.getPage("DOC", "Configuration").getBodyAsString();
		assertTrue(body.contains("Settings now live") && body.contains("New line."), body);
		// begun on version 1 again, changing the same paragraph: a diff, nothing saved
		HttpResponse<String> conflict = edit(id, 1, "<p>Something else.</p>");
		assertTrue(conflict.body().contains("class=\"diff\""));
		assertFalse(Confluence.getPage("DOC", "Configuration").getBodyAsString().contains("Something else"));
		assertEquals(401, send("POST", "/pages/doeditpage.action", null, "pageId=" + id).statusCode());
	}

	@Test
	void adminScreensRefuseOthers() throws Exception {
		assertTrue(send("GET", NS + "migratemacros.action", "admin:admin", null).body().contains("<table class=\"migrate-macros\">"));
		assertFalse(send("GET", NS + "migratemacros.action", "bob:bob", null).body().contains("<table"));
		assertEquals(403, send("GET", NS + "restrictpagedesigns.action?key=DOC", "bob:bob", null).statusCode());
		assertEquals(405, send("GET", NS + "addlayer.action?pageId=1", "admin:admin", null).statusCode());
	}

	private static HttpResponse<String> edit(long id, int version, String content) throws Exception {
		return send("POST", "/pages/doeditpage.action", "sally:sally", "pageId=" + id + "&originalVersion=" + version
				+ "&wysiwygContent=" + URLEncoder.encode(content, StandardCharsets.UTF_8));
	}

	private static HttpResponse<String> send(String method, String path, String credentials, String form) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.getPort() + path));
		if (credentials != null) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		if (form != null) {
			request.header("Content-Type", "application/x-www-form-urlencoded");
		}
		request.method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
