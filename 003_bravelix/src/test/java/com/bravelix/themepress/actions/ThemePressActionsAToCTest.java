package com.bravelix.themepress.actions;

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

class ThemePressActionsAToCTest {

	private static final String TP = "/plugins/bravelix/themepress/";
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
	void aSpaceAdministratorSavesTheSpaceSettingsAndSeesThemStored() throws Exception {
		assertEquals(403, send("GET", TP + "bravelixsettingsspace.action?key=DOC", "sally:sally", null, null).statusCode());
		assertEquals(302, send("POST", TP + "dobravelixsettingsspace.action?key=TEAM&masterSpaceKey=DOC&menuSpaceKey=TEAM",
				"sally:sally", null, null).statusCode());
		String form = send("GET", TP + "bravelixsettingsspace.action?key=TEAM", "sally:sally", null, null).body();
		assertTrue(form.contains("<select name=\"masterSpaceKey\"><option value=\"\"></option>\n<option value=\"DOC\" selected=\"selected\">"));
		assertTrue(form.contains("<option value=\"TEAM\" selected=\"selected\">"), form);
		String stored = send("GET", TP + "auditbandana.action?key=TEAM", "admin:admin", null, null).body();
		assertTrue(stored.contains("<dd>DOC</dd>"), stored);
	}

	@Test
	void adminScreensAreForSiteAdministratorsByTheirHttpMethods() throws Exception {
		assertEquals(401, send("GET", TP + "bravelixsettingsglobal.action", null, null, null).statusCode());
		assertEquals(403, send("GET", TP + "bravelixsettingsglobal.action", "bob:bob", null, null).statusCode());
		assertEquals(405, send("POST", TP + "bravelixsettingsglobal.action", "admin:admin", null, null).statusCode());
		assertTrue(send("GET", TP + "bravelixsettingsglobal.action", "admin:admin", null, null).body()
				.contains("action=\"/plugins/bravelix/themepress/adminsetupsitetheme.action\""));
		assertEquals("{\"success\":false,\"message\":\"The banner title cannot be blank.\"}",
				send("POST", TP + "addbanner.action", "admin:admin", null, null).body());
		HttpResponse<String> bypass = send("GET", "/plugins/bravelix/mobile/confluencemobilebypass.action?pageId=7", null, null, null);
		assertEquals("http://localhost:" + launcher.getPort() + "/pages/viewpage.action?pageId=7",
				bypass.headers().firstValue("Location").orElse(""));
	}

	@Test
	void anUploadReachesTheActionWithItsFiles() throws Exception {
		String body = "--b\r\nContent-Disposition: form-data; name=\"brand\"; filename=\"notes.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nhello\r\n--b--\r\n";
		HttpResponse<String> upload = send("POST", TP + "uploadbrandplugin.action", "admin:admin",
				"multipart/form-data; boundary=b", body);
		assertTrue(upload.body().contains("<li>Brand plug-ins must be .zip files.</li>"), upload.body());
	}

	private static HttpResponse<String> send(String method, String path, String credentials, String type, String body)
			throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.getPort() + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (credentials != null) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		if (type != null) {
			request.header("Content-Type", type);
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
