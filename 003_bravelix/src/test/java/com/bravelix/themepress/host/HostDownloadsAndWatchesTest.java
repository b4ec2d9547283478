package com.bravelix.themepress.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

class HostDownloadsAndWatchesTest {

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
	void aDownloadIsServedOnlyToTheUserItWasGrantedTo() throws Exception {
		String screen = get("/plugins/bravelix/themepress/downloadspacelist.action", "admin:admin").body();
		String link = href(screen, "/download/");
		assertTrue(link.startsWith("/download/temp/themed-spaces.tsv"));
		HttpResponse<String> file = get(link, "admin:admin");
		assertEquals(200, file.statusCode());
		assertTrue(file.body().startsWith("Space key\tSpace name"));
		assertEquals(403, get(link, "bob:bob").statusCode());
		assertEquals(403, get(link, null).statusCode());
		assertEquals(403, get("/download/temp/nothing-granted.txt", "admin:admin").statusCode());
	}

	@Test
	void theWatchSpaceMacroLinksToTheActionsThatWatchAndUnwatchTheSpace() throws Exception {
		String page = get("/display/DOC/Toolkit+Macros", "sally:sally").body();
		assertTrue(page.contains("Not watching this space"));
		String watch = href(page, "/plugins/bravelix/themepress/addspacenotification.action");
		assertEquals(401, get(watch, null).statusCode());
		assertTrue(get(watch, "sally:sally").body().contains(">Toolkit Macros</a>"));
		page = get("/display/DOC/Toolkit+Macros", "sally:sally").body();
		assertTrue(page.contains("Watching this space"));
		assertTrue(get("/display/DOC/Toolkit+Macros", "bob:bob").body().contains("Not watching this space"));
		String unwatch = href(page, "/plugins/bravelix/themepress/removespacenotification.action");
		assertEquals(200, get(unwatch, "sally:sally").statusCode());
		assertTrue(get("/display/DOC/Toolkit+Macros", "sally:sally").body().contains("Not watching this space"));
	}

	private static String href(String html, String start) {
		int at = html.indexOf("href=\"" + start) + 6;
		assertTrue(at > 5, "no link to " + start);
		return html.substring(at, html.indexOf('"', at)).replace("&amp;", "&");
	}

	private static HttpResponse<String> get(String path, String credentials) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.getPort() + path));
		if (credentials != null) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
