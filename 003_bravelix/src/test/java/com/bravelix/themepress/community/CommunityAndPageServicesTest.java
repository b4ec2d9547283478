/*
 * Checks community and page services as a user would see them: SEO title and description on the
 * themed page, sign-up mail and member listing, time zone changes, redirection of phones to a
 * mobile copy, rich links with attached images, and rich links filtered by view rights. Mail goes
 * to files in the mail folder under the Confluence home, which the sign-up test reads directly.
 * The member list is downloaded through the link that the admin download screen offers.
 */
package com.bravelix.themepress.community;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.user.User;
import com.bravelix.HostTest;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.themepress.community.model.SignUp;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** Regressions met walking the community, SEO, time zone and phone jobs as a user. */
class CommunityAndPageServicesTest extends HostTest {

	/**
	 * The site theme must be set up before the page renders with its SEO data and invite form.
	 */
	@Test
	void theThemedPageShowsTheSeoTitleAndDescriptionAndTheInviteFormNamesItsSpace() throws Exception {
		// An empty body is sent, so the setup uses default fields and answers with a redirect.
		assertEquals(302, send("POST", "/plugins/bravelix/themepress/adminsetupsitetheme.action", "admin:admin", "").statusCode());
		String page = get("/display/DOC/Our+Community", "sally:sally").body();
		assertTrue(page.contains("<title>The Community</title>"), page);
		assertTrue(page.contains("<meta name=\"description\" content=\"Members, lessons and invitations.\">"));
		// The invite form carries the key of the space the page is in as a field.
		assertTrue(page.contains("name=\"spaceKey\" value=\"DOC\""));
	}

	@Test
	void aSignUpIsMailedItsConfirmationLinkAndOnceActivatedIsListedAsAMember() throws Exception {
		// The mail folder is emptied first, so only mails sent by this test are found in it.
		File mailFolder = new File(Confluence.getBootstrapManager().getConfluenceHome(), "mail");
		BravelixFile.removeFile(mailFolder);
		// Registering creates the user without activating it and sends the welcome mail.
		User carol = SignUp.registerNewUser("carol", "Carol New", "carol@example.com");
		File[] mails = mailFolder.listFiles();
		String mail = "";
		// The content of the last file, in listing order, that is addressed to carol is kept.
		for (File file : mails) {
			mail = Files.readString(file.toPath()).contains("To: carol@example.com") ? Files.readString(file.toPath()) : mail;
		}
		assertTrue(mail.contains("Welcome, Carol New."), mail);
		// The confirmation link carries the user name and the user's token; the & is written as
		// &amp; in the mail.
		assertTrue(mail.contains("/bravelix/users/confirm.action?u=carol&amp;t=" + SignUp.getRegistrationToken(carol)), mail);
		// Before activation carol is not listed as a member.
		assertTrue(!membersCsv().contains("carol"));
		// Activation sets the password, and after it the user is listed.
		SignUp.activate(carol, "secret");
		String csv = membersCsv();
		// Every field of the row is quoted; the two empty fields sit between the user name and the
		// email.
		assertTrue(csv.contains("\"carol\",\"\",\"\",\"carol@example.com\""), csv);
	}

	private static String membersCsv() throws Exception {
		String page = get("/admin/plugins/bravelix/downloadusers.action", "admin:admin").body();
		// The greedy (?s).* stops at the last href in the page, so the whole page is replaced by
		// the address of that link, which is then fetched.
		return get(page.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1"), "admin:admin").body();
	}

	@Test
	void anUnknownTimeZoneIsRefused() throws Exception {
		String tz = "/plugins/bravelix/toolkit/usertimezone.action";
		// A name that is not a known time zone ID is refused with this message.
		assertTrue(send("POST", tz, "bob:bob", "userTimeZone=Nowhere/Town").body().contains("No matching timezone"));
		// A valid ID is stored and the answer reports the change.
		assertTrue(send("POST", tz, "bob:bob", "userTimeZone=Europe/Paris").body().contains("changed"));
	}

	@Test
	void aPhoneIsSentToThePagesPhoneVersion() throws Exception {
		long id = Confluence.getPage("DOC", "Our Community").getId();
		// Creating the mobile version redirects with 302; the copy's title ends in
		// ".mobile.phone".
		assertEquals(302, get("/plugins/bravelix/themepress/createmobileversion.action?pageId=" + id, "admin:admin").statusCode());
		// An iPhone User-Agent header is what sends the request to the phone copy.
		HttpResponse<String> phone = http.send(request("/display/DOC/Our+Community", "admin:admin")
				.header("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) Mobile/15E148").build(),
				HttpResponse.BodyHandlers.ofString());
		assertTrue(phone.body().contains("<h1 id=\"title-text\">Our Community.mobile.phone</h1>"));
		// Without that header the same address shows the original page.
		assertTrue(get("/display/DOC/Our+Community", "admin:admin").body().contains("<h1 id=\"title-text\">Our Community</h1>"));
	}

	@Test
	void aRichLinkShowsAnImageAttachedAfterAReaderOpenedIt() throws Exception {
		long id = Confluence.getPage("DOC", "Configuration").getId();
		String link = "/plugins/bravelix/themepress/richlink.action?url=" + URLEncoder.encode("/display/DOC/Configuration", StandardCharsets.UTF_8);
		// Before any image is attached, the link preview has an empty src.
		assertTrue(get(link, null).body().contains("src=\"\""));
		// an editor attaching the image drops the cached page data of readers too, not only his own
		String part = "--b\r\nContent-Disposition: form-data; name=\"file_0\"; filename=\"pic.png\"\r\nContent-Type: image/png\r\n\r\npng\r\n--b--\r\n";
		// The part is named file_0, and its filename pic.png becomes the attachment's name.
		assertEquals(302, upload("/plugins/bravelix/themepress/uploadattachedimage.action?pageId=" + id, "admin:admin",
				part.getBytes(StandardCharsets.UTF_8)).statusCode());
		// The preview points to the thumbnail of the attachment under the page's id.
		String thumbnail = "src=\"/download/thumbnails/" + id + "/pic.png\"";
		assertTrue(get(link, null).body().contains(thumbnail));
		assertTrue(get(link, "admin:admin").body().contains(thumbnail));
	}

	@Test
	void richLinksOfASpaceOrAUserShowOnlyToThoseWhoMayViewThem() throws Exception {
		// contentIds may repeat: TEAM is a space key and key-sally names a user.
		String links = "/plugins/bravelix/themepress/multiplerichlinks.action?contentIds=TEAM&contentIds=key-sally";
		String anonymous = get(links, null).body();
		// A visitor sees neither the space nor the user.
		assertFalse(anonymous.contains("Team") || anonymous.contains("Sally Space"));
		String bob = get(links, "bob:bob").body();
		// bob sees sally's profile but not the TEAM space.
		assertTrue(bob.contains("Sally Space") && !bob.contains("Team"));
		// sally can see TEAM.
		assertTrue(get(links, "sally:sally").body().contains("Team"));
	}
}
