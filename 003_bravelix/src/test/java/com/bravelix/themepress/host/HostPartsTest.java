/*
 * Drives the running host over HTTP, through the request helpers inherited from HostTest, to check
 * jobs that lean on the host itself: creating a page in a space, an empty blog, the redirect to a
 * personal space, and the migration of a macro pair into an expand. Each test asserts only on
 * status codes, a redirect header or fragments of the returned HTML.
 */
package com.bravelix.themepress.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravelix.HostTest;
import com.bravelix.core.confluence.Confluence;

import org.junit.jupiter.api.Test;

/** Jobs that rest on parts of the host: its page store, its blog view, personal spaces and
 * its own macros. */
class HostPartsTest extends HostTest {

	/**
	 * Common prefix for the page-creation action. It ends in a slash so that an action name can be
	 * appended directly.
	 */
	private static final String TP = "/plugins/bravelix/themepress/";

	@Test
	void aPageInNoSpaceFailsOnlyItsOwnRequest() throws Exception {
		// The target space is left empty at the end, so one URL can be tried first against an
		// unknown key and then against DOC.
		String create = TP + "createarchitectpage.action?architectPageTitle=.bravelix.header&targetSpace=";
		// The unknown space is expected to answer 500. The next two steps then show that the
		// failure stayed inside that request: a page is still created in DOC, and an unrelated
		// page still renders with 200.
		assertEquals(500, send("POST", create + "NOSUCH", "admin:admin", null).statusCode());
		assertTrue(send("POST", create + "DOC", "admin:admin", null).body().contains(">.bravelix.header</a>"));
		assertEquals(200, get("/display/DOC/Getting+Started", "admin:admin").statusCode());
	}

	@Test
	void theBlogWithNoPostSaysSo() throws Exception {
		assertTrue(get("/zen/blog/viewblogs.action?spaceKey=DOC", "bob:bob").body()
				.contains("<li>The page or blog post you asked for was not found.</li>"));
	}

	@Test
	void aPersonalSpaceShowsItsOwnersProfile() throws Exception {
		// The action answers with a redirect, so the test reads the Location header. orElse("")
		// turns a missing header into a failed endsWith, and the assertion message then shows the
		// empty value.
		String destination = get("/plugins/bravelix/user/viewpersonalspace.action?user=bob&fallback=DOC", "sally:sally")
				.headers().firstValue("Location").orElse("");
		assertTrue(destination.endsWith("/spaces/viewspace.action?key=~bob"), destination);
		String home = get(destination.substring(destination.indexOf("/spaces/")), "sally:sally").body();
		assertTrue(home.contains("<p class=\"name\">Bob Plain</p><p class=\"email\">bob@example.com</p>"), home);
	}

	@Test
	void aMigratedDisappearMacroShowsAsAnExpandTitledByItsReveal() throws Exception {
		// A reveal macro and a disappear macro share the id q. After migration they are expected
		// to become a single expand whose control text is the reveal's body and whose content is
		// the disappear's body.
		Confluence.createPage(Confluence.getSpace("ZEN"), "Questions", "<ac:structured-macro ac:name=\"reveal\">"
				+ "<ac:parameter ac:name=\"id\">q</ac:parameter><ac:parameter ac:name=\"atlassian-macro-output-type\">BLOCK</ac:parameter>"
				+ "<ac:rich-text-body><p>Show the answer</p></ac:rich-text-body></ac:structured-macro><ac:structured-macro ac:name=\"disappear\">"
				+ "<ac:parameter ac:name=\"id\">q</ac:parameter><ac:rich-text-body><p>Forty-two.</p></ac:rich-text-body></ac:structured-macro>",
				false, null);
		// The migration is a POST, and its JSON reply names the macro that disappear was turned
		// into.
		assertTrue(send("POST", "/plugins/bravelix/migrator/migratemacro.action?macroKey=disappear", "admin:admin", null).body()
				.contains("\"newMacro\":\"expand\""));
		assertTrue(get("/display/ZEN/Questions", "admin:admin").body().contains("<div class=\"expand-control\">Show the answer</div>"
				+ "<div class=\"expand-content\"><p>Forty-two.</p></div>"));
	}
}
