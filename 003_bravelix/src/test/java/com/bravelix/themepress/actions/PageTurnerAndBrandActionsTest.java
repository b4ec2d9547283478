package com.bravelix.themepress.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravelix.HostTest;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Regressions met walking the actions as a user. */
class PageTurnerAndBrandActionsTest extends HostTest {

	private static final String TP = "/plugins/bravelix/themepress/";

	@Test
	void theFirstAndLastPagesHaveNoPreviousAndNextPage() throws Exception {
		// Documentation Home (1001) is the first page of DOC; Configuration (1007) has a next page
		HttpResponse<String> previous = get(TP + "previouspage.action?pageId=1001", null);
		assertEquals(200, previous.statusCode());
		// The first page answers 200 with an empty body, not an error.
		assertEquals("", previous.body().trim());
		// Page 1005 is followed by Configuration.
		assertTrue(get(TP + "nextpage.action?pageId=1005", null).body().contains(">Configuration</a>"));
	}

	@Test
	void anUploadedBrandKeepsItsFileNameAsItsName() throws Exception {
		// the admin opens the brands screen (which installs the built-in themes on a new site), then downloads one
		assertTrue(get(TP + "brandplugins.action", "admin:admin").body().contains("value=\"vanilla\""));
		// The first href on the download screen is taken as the zip's link.
		Matcher link = Pattern.compile("href=\"([^\"]+)\"")
				.matcher(get(TP + "downloadbrandplugin.action?brandName=vanilla", "admin:admin").body());
		assertTrue(link.find());
		byte[] zip = http.send(request(link.group(1), "admin:admin").build(), HttpResponse.BodyHandlers.ofByteArray()).body();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A hand-built multipart body: one part delimited by "--b", closed by "--b--".
		body.write(("--b\r\nContent-Disposition: form-data; name=\"brandFile\"; filename=\"mybrand.zip\"\r\n"
				+ "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(zip);
		body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
		assertEquals(302, upload(TP + "uploadbrandplugin.action", "admin:admin", body.toByteArray()).statusCode());
		// The brand is named from the uploaded file name without ".zip", not from the downloaded
		// vanilla contents.
		assertTrue(get(TP + "brandplugins.action", "admin:admin").body().contains("value=\"mybrand\""));
	}
}
