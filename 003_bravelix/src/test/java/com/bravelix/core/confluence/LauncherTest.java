package com.bravelix.core.confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.plugin.PluginAccessor;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import host.Launcher;
import host.Site;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LauncherTest {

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
	void aSeedUserLogsInAndSeesThePageRendered() throws Exception {
		assertTrue(((PluginAccessor) Site.component("pluginAccessor")).isPluginEnabled("com.bravelix.themepress"));
		HttpResponse<String> page = get("/display/DOC/Getting+Started", "sally:sally");
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("<h2 id=\"GettingStarted-Install\">Install</h2>"));
		assertTrue(page.body().contains("<li>Java 17</li>"));
		assertTrue(page.body().contains(">Configuration</a>"));
		HttpResponse<String> home = get("/display/DOC", null);
		assertTrue(home.body().contains("<img src=\"/download/attachments/"));
		String logo = home.body().replaceAll("(?s).*<img src=\"([^\"]+)\".*", "$1");
		assertTrue(get(logo, null).body().startsWith("<svg"));
		assertEquals(401, get("/display/DOC", "sally:wrong").statusCode());
	}

	@Test
	void aRestrictedPageIsClosedToAnonymousUsersAndOutsiders() throws Exception {
		HttpResponse<String> anonymous = get("/display/DOC/Internal+Notes", null);
		assertEquals(401, anonymous.statusCode());
		assertTrue(anonymous.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));
		assertFalse(anonymous.body().contains("Only the team"));
		long id = Confluence.getPage("DOC", "Internal Notes").getId();
		assertEquals(401, get("/pages/viewpage.action?pageId=" + id, null).statusCode());
		assertEquals(403, get("/display/DOC/Internal+Notes", "bob:bob").statusCode());
		assertTrue(get("/display/DOC/Internal+Notes", "sally:sally").body().contains("Only the team reads this."));
		assertFalse(get("/display/DOC", null).body().contains("Internal Notes"));
		assertEquals(401, get("/display/TEAM", null).statusCode());
	}

	private static HttpResponse<String> get(String path, String credentials) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.getPort() + path));
		if (credentials != null) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
