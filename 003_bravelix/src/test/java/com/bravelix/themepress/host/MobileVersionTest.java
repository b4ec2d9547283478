/*
 * Replaces the shared host with one started with the mobile option, themes the site, and then
 * follows a phone request through two hops: from the themed page to the mobile bypass, and from
 * the bypass back to the page. The test checks the cookie that marks the desktop switch and that
 * the final redirect names the page's id.
 */
package com.bravelix.themepress.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravelix.HostTest;

import host.Launcher;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A host that ships its mobile plug-in (launcher option host.mobile): phones get the desktop view of themed pages. */
class MobileVersionTest extends HostTest {

	@BeforeAll
	static void startWithTheMobilePlugin() throws Exception {
		// The host started for the other tests is stopped first, so that a new one can start while
		// the property is set.
		launcher.stop();
		System.setProperty("host.mobile", "true");
		try {
			launcher = Launcher.start(0);
		} finally {
			// The property only has to be present while Launcher.start runs. Clearing it in
			// finally keeps it from reaching later test classes, even when the start throws.
			System.clearProperty("host.mobile");
		}
	}

	@Test
	void aPhoneIsSentToTheDesktopViewOfAThemedPage() throws Exception {
		// The site theme is set up first so the requested page is a themed one. The setup action
		// answers 302.
		assertEquals(302, send("POST", "/plugins/bravelix/themepress/adminsetupsitetheme.action", "admin:admin", null).statusCode());
		HttpResponse<String> phone = http.send(request("/display/DOC/Getting+Started", "bob:bob")
				.header("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X)").build(), HttpResponse.BodyHandlers.ofString());
		assertTrue(phone.headers().firstValue("Location").orElse("").contains("/confluencemobilebypass.action?mobileBypass=true&"),
				phone.headers().toString());
		assertTrue(phone.headers().allValues("Set-Cookie").contains("confluence.mobile.desktop.switch=true; Path=/"));
		// the bypass sends the phone on to the page the display path named
		String bypass = phone.headers().firstValue("Location").get().replaceFirst("^http://[^/]+", "");
		String destination = get(bypass, "bob:bob").headers().firstValue("Location").orElse("");
		assertTrue(destination.contains("pageId=" + com.bravelix.core.confluence.Confluence.getPage("DOC", "Getting Started").getId()), destination);
	}
}
