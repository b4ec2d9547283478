package com.bravelix.themepress.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravelix.HostTest;

import org.junit.jupiter.api.Test;

/** Jobs that rest on parts of the host: its page store, its blog view. */
class HostPartsTest extends HostTest {

	private static final String TP = "/plugins/bravelix/themepress/";

	@Test
	void aPageInNoSpaceFailsOnlyItsOwnRequest() throws Exception {
		String create = TP + "createarchitectpage.action?architectPageTitle=.bravelix.header&targetSpace=";
		assertEquals(500, send("POST", create + "NOSUCH", "admin:admin", null).statusCode());
		assertTrue(send("POST", create + "DOC", "admin:admin", null).body().contains(">.bravelix.header</a>"));
		assertEquals(200, get("/display/DOC/Getting+Started", "admin:admin").statusCode());
	}

	@Test
	void theBlogWithNoPostSaysSo() throws Exception {
		assertTrue(get("/zen/blog/viewblogs.action?spaceKey=DOC", "bob:bob").body()
				.contains("<li>The page or blog post you asked for was not found.</li>"));
	}
}
