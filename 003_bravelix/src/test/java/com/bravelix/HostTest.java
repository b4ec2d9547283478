package com.bravelix;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import host.Launcher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Tests that talk HTTP to the launcher, started on a fresh site for each test class. */
public abstract class HostTest {

	protected static Launcher launcher;
	protected static final HttpClient http = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		// Port 0 is passed here, and request() asks the launcher for its port, so URLs never use
		// this number.
		launcher = Launcher.start(0);
	}

	@AfterAll
	static void stop() throws Exception {
		launcher.stop();
	}

	/** A request for the path, signed in with the "user:password" credentials when there are some. */
	protected static HttpRequest.Builder request(String path, String credentials) {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.getPort() + path));
		if (credentials != null) {
			// Credentials are encoded as UTF-8 and sent as given, so they should already hold the
			// colon.
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		return request;
	}

	protected static HttpResponse<String> get(String path, String credentials) throws Exception {
		return send("GET", path, credentials, null);
	}

	/** Sends the form, when there is one, URL-encoded. */
	protected static HttpResponse<String> send(String method, String path, String credentials, String form) throws Exception {
		return send(http, method, path, credentials, form);
	}

	protected static HttpResponse<String> send(HttpClient client, String method, String path, String credentials, String form)
			throws Exception {
		HttpRequest.Builder request = request(path, credentials);
		if (form != null) {
			request.header("Content-Type", "application/x-www-form-urlencoded");
		}
		// A null form sends no body and no Content-Type.
		request.method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Posts a multipart form whose parts are divided by the boundary "b". */
	protected static HttpResponse<String> upload(String path, String credentials, byte[] multipart) throws Exception {
		// The multipart bytes must use "b" as the boundary, with each part opened by "--b" and the
		// body closed by "--b--", or the server cannot split the parts.
		return http.send(request(path, credentials).header("Content-Type", "multipart/form-data; boundary=b")
				.POST(HttpRequest.BodyPublishers.ofByteArray(multipart)).build(), HttpResponse.BodyHandlers.ofString());
	}
}
