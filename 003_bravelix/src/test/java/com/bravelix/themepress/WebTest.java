package com.bravelix.themepress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.bravelix.core.confluence.Confluence;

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

class WebTest {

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
	void displayPathsGoThroughTheConvertersAndThePageFilterRendersByPageId() throws Exception {
		assertEquals("Release notes: the first version.",
				get("/display/attachment/DOC/Documentation+Home/notes.txt", null).body());
		assertEquals(404, get("/display/attachment/DOC/Documentation+Home/missing.txt", null).statusCode());
		long id = Confluence.getPage("DOC", "Getting Started").getId();
		assertTrue(get("/plugins/servlet/bravelix-servlet-filter?pageId=" + id, null).body()
				.contains("<h2 id=\"GettingStarted-Install\">Install</h2>"));
	}

	@Test
	void webItemsFollowTheirConditions() throws Exception {
		String admin = get("/admin/plugin-items?spaceKey=TEAM", "admin:admin").body();
		assertTrue(admin.contains("/plugins/bravelix/themepress/choosetheme.action?spaceKey=TEAM"));
		assertFalse(admin.contains("id=\"bravelix-settings-space\""));
		assertTrue(get("/admin/plugin-items?spaceKey=TEAM", "sally:sally").body().contains("id=\"bravelix-choose-theme\""));
		assertFalse(get("/admin/plugin-items?spaceKey=TEAM", "bob:bob").body().contains("id=\"bravelix-choose-theme\""));
		// a space on the plug-in's theme: its settings item shows, and its pages use the plug-in's layout
		((ThemeManager) Site.component("themeManager")).setSpaceThemeKey("TEAM", "com.bravelix.themepress:theme-base");
		assertTrue(get("/admin/plugin-items?spaceKey=TEAM", "sally:sally").body().contains("id=\"bravelix-settings-space\""));
		assertTrue(get("/display/TEAM/Meeting+Notes", "sally:sally").body().contains("<body class=\"theme-press\">"));
	}

	@Test
	void jobsRunOnRequestOfAnAdministrator() throws Exception {
		for (String job : new String[] { "cachePrunerJob", "instantPageCacheCleanerJob", "themeCacheCleanerJob" }) {
			assertEquals("success", get("/admin/runjob?key=" + job, "admin:admin").body().trim());
		}
		assertEquals(403, get("/admin/runjob?key=cachePrunerJob", "bob:bob").statusCode());
	}

	@Test
	void aNewArchitectPageIsLabelledByTheListener() {
		AuthenticatedUserThreadLocal.set(Confluence.getUser("admin"));
		try {
			Page menu = Confluence.createPage(Confluence.getSpace("DOC"), ".bravelix.menu.Main", "<p>menu</p>", false, null);
			Page plain = Confluence.createPage(Confluence.getSpace("DOC"), "Plain", "<p>x</p>", false, null);
			assertTrue(Confluence.hasLabel(menu, "theme-press-menu"));
			assertFalse(Confluence.hasLabels(plain));
		} finally {
			AuthenticatedUserThreadLocal.set(null);
		}
	}

	private static HttpResponse<String> get(String path, String credentials) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.getPort() + path));
		if (credentials != null) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
