/*
 * Drives visitor and login flows over HTTP: finding content by label, search scope and month,
 * stepping through a lesson, a session login, and admin screens and mail sending limited by role
 * and method. Most calls use HostTest's shared client with credentials per request. The login test
 * builds its own client with a cookie store, so its session lasts from one request to the next.
 */
package com.bravelix.themepress.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravelix.HostTest;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The topic tree, blog index, live search, lesson, login and admin screens over HTTP. */
class ActionsSToZTest extends HostTest {

	/**
	 * Anonymous requests are enough for the topic tree and the lesson.
	 */
	@Test
	void visitorsFindContentByLabelSpaceAndMonth() throws Exception {
		// Content labelled "guide" comes back as JSON with each item's title and creator's full
		// name.
		String topics = get("/plugins/bravelix/topictree/loadcontent.action?label=guide&includePages=true", null).body();
		assertTrue(topics.contains("\"title\":\"Getting Started\"") && topics.contains("\"creatorFullName\":\"Sally Space\""), topics);
		// where=DOC limits the search to DOC. sally can see the restricted "Internal Notes";
		// "Meeting Notes" must not be returned.
		String search = get("/plugins/bravelix/toolkit/livesearchmultispace.action?queryString=notes&where=DOC", "sally:sally").body();
		assertTrue(search.contains("Internal Notes"), search);
		assertFalse(search.contains("Meeting Notes"), search);
		// The blog is asked for March 2024 of DOC by way of its home page.
		String blog = get("/zen/blog/viewblogs.action?pageId=" + com.bravelix.core.confluence.Confluence.getPage("DOC", "Documentation Home").getId()
				+ "&spaceKey=DOC&year=2024&month=3", "bob:bob").body();
		// The page shows its heading, lists "Version One Released", and still includes the
		// no-blog-posts paragraph.
		assertTrue(blog.contains("<h1>Blog of Documentation</h1>") && blog.contains("<li>Version One Released</li>")
				&& blog.contains("<p class=\"no-blog-posts\">"), blog);
		// Without a lessonName, the "tour" lesson opens at its first step, "Welcome".
		String lesson = get("/plugins/bravelix/lesson/lesson.action?key=tour", null).body();
		assertTrue(lesson.contains("<h2>Welcome</h2>"), lesson);
		// advance=true on step "welcome" moves on to the next step, "The designer".
		assertTrue(get("/plugins/bravelix/lesson/lesson.action?key=tour&lessonName=welcome&advance=true", null).body().contains("<h2>The designer</h2>"));
	}

	@Test
	void aLoginLastsForTheSessionAndAdminScreensAreForAdministrators() throws Exception {
		// A client of its own with a CookieManager keeps the session cookie that the login sets,
		// which the shared client would not.
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// TEAM is closed to visitors who have not logged in.
		assertEquals(401, send(browser, "GET", "/display/TEAM", null, null).statusCode());
		// A wrong password renders the error text rather than redirecting.
		assertTrue(send(browser, "POST", "/plugins/bravelix/toolkit/simplelogin.action", null, "os_username=sally&os_password=wrong").body()
				.contains("The user name or password is wrong."));
		// a failed login shows its error also when the destination is outside the site
		assertTrue(send(browser, "POST", "/plugins/bravelix/toolkit/simplelogin.action", null,
				"os_username=sally&os_password=wrong&os_destination=https://example.org/").body().contains("The user name or password is wrong."));
		// A correct login redirects to os_destination.
		HttpResponse<String> login = send(browser, "POST", "/plugins/bravelix/toolkit/simplelogin.action", null,
				"os_username=sally&os_password=sally&os_destination=/display/TEAM");
		// Only the path of Location is compared, so the check holds whether the header is relative
		// or absolute.
		assertEquals("/display/TEAM", URI.create(login.headers().firstValue("Location").orElse("")).getPath());
		// The same client, now carrying the session cookie, may read TEAM.
		assertEquals(200, send(browser, "GET", "/display/TEAM", null, null).statusCode());
		// sally is logged in but not an administrator, so she gets 403 rather than a redirect to
		// login.
		assertEquals(403, send(browser, "GET", "/admin/plugins/bravelix/externaldevelopmentmode.action", null, null).statusCode());
		// An anonymous request to an admin screen is redirected to login.
		assertTrue(get("/admin/plugins/bravelix/setupdefaults.action", null).headers().firstValue("Location").orElse("").startsWith("/login.action"));
		assertTrue(get("/admin/plugins/bravelix/viewthemedspaces.action", "admin:admin").body().contains("<h1>Themed spaces</h1>"));
	}

	@Test
	void anEmailIsSentByPostOnly() throws Exception {
		// All fields travel in the query string, so GET and POST carry the same data and differ
		// only by method.
		String mail = "/plugins/bravelix/themepress/sendemail.action?toEmailAddress=sally@example.com&emailSubject=Hi&emailBody=Hello";
		// A GET answers 405 and sends nothing.
		assertEquals(405, get(mail, "bob:bob").statusCode());
		assertTrue(send("POST", mail, "bob:bob", null).body().contains("\"success\":true"));
	}
}
