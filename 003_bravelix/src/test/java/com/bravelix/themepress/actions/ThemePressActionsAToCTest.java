/*
 * Covers ThemePress settings and admin actions over HTTP: space settings saved by a space
 * administrator and read back, site-admin screens with their login, 403 and 405 answers, a JSON
 * error for a blank banner, the mobile bypass redirect, a forced theme copy refused by theme
 * access, and a non-zip upload. The tests share only the host and its stored settings; each sets
 * up what it reads.
 */
package com.bravelix.themepress.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravelix.HostTest;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Each test reaches the plug-in only through HostTest's HTTP helpers.
 */
class ThemePressActionsAToCTest extends HostTest {

	/**
	 * Path prefix of the ThemePress actions.
	 */
	private static final String TP = "/plugins/bravelix/themepress/";

	@Test
	void aSpaceAdministratorSavesTheSpaceSettingsAndSeesThemStored() throws Exception {
		// sally gets 403 for DOC's settings, so she is not an administrator of DOC.
		assertEquals(403, get(TP + "bravelixsettingsspace.action?key=DOC", "sally:sally").statusCode());
		// For TEAM, which she can administer, the save redirects with 302; the fields travel in
		// the query string.
		assertEquals(302, send("POST", TP + "dobravelixsettingsspace.action?key=TEAM&masterSpaceKey=DOC&menuSpaceKey=TEAM",
				"sally:sally", null).statusCode());
		String form = get(TP + "bravelixsettingsspace.action?key=TEAM", "sally:sally").body();
		// Cutting the form at the master select, and below at its closing tag, checks that DOC is
		// selected in that select and not in another.
		String master = form.substring(form.indexOf("<select name=\"masterSpaceKey\">"));
		assertTrue(master.substring(0, master.indexOf("</select>")).contains("<option value=\"DOC\" selected=\"selected\">"), form);
		// TEAM is expected to be selected elsewhere in the form, as the menu space.
		assertTrue(form.contains("<option value=\"TEAM\" selected=\"selected\">"), form);
		// The audit screen shows the stored value directly, independent of how the form renders
		// it.
		String stored = get(TP + "auditbandana.action?key=TEAM", "admin:admin").body();
		assertTrue(stored.contains("<dd>DOC</dd>"), stored);
	}

	@Test
	void adminScreensAreForSiteAdministratorsByTheirHttpMethods() throws Exception {
		// A visitor is sent to login, bob is refused with 403, and admin is refused POST with 405,
		// so the screen is GET-only.
		assertTrue(get(TP + "bravelixsettingsglobal.action", null).headers().firstValue("Location").orElse("").startsWith("/login.action"));
		assertEquals(403, get(TP + "bravelixsettingsglobal.action", "bob:bob").statusCode());
		assertEquals(405, send("POST", TP + "bravelixsettingsglobal.action", "admin:admin", null).statusCode());
		assertTrue(get(TP + "bravelixsettingsglobal.action", "admin:admin").body()
				.contains("action=\"/plugins/bravelix/themepress/adminsetupsitetheme.action\""));
		// A blank title fails validation and the whole answer is this exact JSON.
		assertEquals("{\"success\":false,\"message\":\"The banner title cannot be blank.\"}",
				send("POST", TP + "addbanner.action", "admin:admin", null).body());
		// The bypass redirects to the normal view of the page as an absolute URL built from the
		// server's host and port.
		HttpResponse<String> bypass = get("/plugins/bravelix/mobile/confluencemobilebypass.action?pageId=7", null);
		assertEquals("http://localhost:" + launcher.getPort() + "/pages/viewpage.action?pageId=7",
				bypass.headers().firstValue("Location").orElse(""));
	}

	@Test
	void aForcedCopyNeedsAccessToTheThemeItReplaces() throws Exception {
		// admin first creates vanilla3 and then restricts its access to the team-members group.
		send("POST", TP + "copytheme.action?themeName=vanilla&newThemeName=vanilla3", "admin:admin", null);
		send("POST", TP + "addthemeaccessgroup.action?themeName=vanilla3&group=team-members", "admin:admin", null);
		// bob forces a copy over vanilla3. Since he lacks access to that theme, force does not let
		// him replace it.
		String copy = send("POST", TP + "copytheme.action?themeName=vanilla&newThemeName=vanilla3&force=true", "bob:bob", null).body();
		assertTrue(copy.contains("You do not have permission to do this."), copy);
	}

	@Test
	void anUploadReachesTheActionWithItsFiles() throws Exception {
		// A one-part multipart body with boundary "b" that holds a text file.
		String body = "--b\r\nContent-Disposition: form-data; name=\"brand\"; filename=\"notes.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nhello\r\n--b--\r\n";
		HttpResponse<String> upload = upload(TP + "uploadbrandplugin.action", "admin:admin", body.getBytes(StandardCharsets.UTF_8));
		// The action received the file and rejected it by its extension, listing the error.
		assertTrue(upload.body().contains("<li>Brand plug-ins must be .zip files.</li>"), upload.body());
	}
}
