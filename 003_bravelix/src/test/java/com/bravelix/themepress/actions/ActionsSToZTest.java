package com.bravelix.themepress.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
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

/** The topic tree, blog index, live search, lesson, login and admin screens over HTTP. */
class ActionsSToZTest {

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
	void visitorsFindContentByLabelSpaceAndMonth() throws Exception {
		String topics = send(HttpClient.newHttpClient(), "/plugins/bravelix/topictree/loadcontent.action?label=guide&includePages=true", null, null).body();
		assertTrue(topics.contains("\"title\":\"Getting Started\"") && topics.contains("\"creatorFullName\":\"Sally Space\""), topics);
		String search = get("/plugins/bravelix/toolkit/livesearchmultispace.action?queryString=notes&where=DOC", "sally:sally");
		assertTrue(search.contains("Internal Notes"), search);
		assertFalse(search.contains("Meeting Notes"), search);
		String blog = get("/zen/blog/viewblogs.action?pageId=" + com.bravelix.core.confluence.Confluence.getPage("DOC", "Documentation Home").getId()
				+ "&spaceKey=DOC&year=2024&month=3", "bob:bob");
		assertTrue(blog.contains("<h1>Blog of Documentation</h1>") && blog.contains("<li>Version One Released</li>"), blog);
		String lesson = get("/plugins/bravelix/lesson/lesson.action?key=tour", null);
		assertTrue(lesson.contains("<h2>Welcome</h2>"), lesson);
		assertTrue(get("/plugins/bravelix/lesson/lesson.action?key=tour&lessonName=welcome&advance=true", null).contains("<h2>The designer</h2>"));
	}

	@Test
	void aLoginLastsForTheSessionAndAdminScreensAreForAdministrators() throws Exception {
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		assertEquals(401, send(browser, "/display/TEAM", null, null).statusCode());
		assertTrue(send(browser, "/plugins/bravelix/toolkit/simplelogin.action", null, "os_username=sally&os_password=wrong").body()
				.contains("The user name or password is wrong."));
		HttpResponse<String> login = send(browser, "/plugins/bravelix/toolkit/simplelogin.action", null,
				"os_username=sally&os_password=sally&os_destination=/display/TEAM");
		assertEquals("/display/TEAM", URI.create(login.headers().firstValue("Location").orElse("")).getPath());
		assertEquals(200, send(browser, "/display/TEAM", null, null).statusCode());
		assertEquals(403, send(browser, "/admin/plugins/bravelix/externaldevelopmentmode.action", null, null).statusCode());
		assertEquals(401, send(HttpClient.newHttpClient(), "/admin/plugins/bravelix/setupdefaults.action", null, null).statusCode());
		assertTrue(get("/admin/plugins/bravelix/viewthemedspaces.action", "admin:admin").contains("<h1>Themed spaces</h1>"));
	}

	private static String get(String path, String credentials) throws Exception {
		return send(HttpClient.newHttpClient(), path, credentials, null).body();
	}

	private static HttpResponse<String> send(HttpClient http, String path, String credentials, String form) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.getPort() + path));
		if (credentials != null) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		if (form != null) {
			request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
