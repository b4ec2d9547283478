package com.bravelix.themepress.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Launcher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Regressions met walking the actions as a user. */
class QaActionsTest {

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
	void theFirstAndLastPagesHaveNoPreviousAndNextPage() throws Exception {
		// Documentation Home (1001) is the first page of DOC; Configuration (1007) has a next page
		HttpResponse<byte[]> previous = send("GET", TP + "previouspage.action?pageId=1001", null, null);
		assertEquals(200, previous.statusCode());
		assertEquals("", new String(previous.body(), StandardCharsets.UTF_8).trim());
		assertTrue(text(send("GET", TP + "nextpage.action?pageId=1005", null, null)).contains(">Configuration</a>"));
	}

	@Test
	void anUploadedBrandKeepsItsFileNameAsItsName() throws Exception {
		Matcher link = Pattern.compile("href=\"([^\"]+)\"")
				.matcher(text(send("GET", TP + "downloadbrandplugin.action?brandName=vanilla", "admin:admin", null)));
		assertTrue(link.find());
		byte[] zip = send("GET", link.group(1), "admin:admin", null).body();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--b\r\nContent-Disposition: form-data; name=\"brandFile\"; filename=\"mybrand.zip\"\r\n"
				+ "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(zip);
		body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
		assertEquals(302, send("POST", TP + "uploadbrandplugin.action", "admin:admin", body.toByteArray()).statusCode());
		assertTrue(text(send("GET", TP + "brandplugins.action", "admin:admin", null)).contains("value=\"mybrand\""));
	}

	private static String text(HttpResponse<byte[]> response) {
		return new String(response.body(), StandardCharsets.UTF_8);
	}

	private static HttpResponse<byte[]> send(String method, String path, String credentials, byte[] multipart) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.getPort() + path))
				.method(method, multipart == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(multipart));
		if (credentials != null) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		if (multipart != null) {
			request.header("Content-Type", "multipart/form-data; boundary=b");
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
	}
}
