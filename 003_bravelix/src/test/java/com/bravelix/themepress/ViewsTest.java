/*
 * Creates one page and one blog post in DOC before any test runs, then reads them and several
 * plug-in screens over HTTP and checks the rendered HTML. The content is created as admin. Each
 * test then reads as bob, or as admin for the admin screens. The two ids live in static fields, so
 * every test relies on content() having run first. adminShowsWhatIsStored also writes settings,
 * sets a layout on the page and reads them back through other screens.
 */
package com.bravelix.themepress;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.bravelix.HostTest;
import com.bravelix.core.confluence.Confluence;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Macro and screen views show what their classes compute: a page and a blog post using macros, the AJAX views, admin screens. */
class ViewsTest extends HostTest {

	/**
	 * Id of the "Q&A" page, set once in content() and reused by every test in this class.
	 */
	static long page;
	static long post;

	/**
	 * Runs once for the class; because the method is static, the ids it stores are visible to all
	 * test instances.
	 */
	@BeforeAll
	static void content() {
		// Creating content needs a current user on this thread, so admin is put there for the
		// duration of the setup.
		AuthenticatedUserThreadLocal.set(Confluence.getUser("admin"));
		// The finally block clears the thread's user even if creation fails, so later code on this
		// thread does not run as admin.
		try {
			Space doc = Confluence.getSpace("DOC");
			// The body combines a table of contents, one h2 heading and the share bar, and the
			// page is placed under "Documentation Home", so it also shows up in that page's tree.
			page = Confluence.createPage(doc, "Q&A", "<ac:structured-macro ac:name=\"table-of-contents\"/><h2>First Part</h2>"
					+ "<ac:structured-macro ac:name=\"social-media-bar\"/>", false, Confluence.getPage("DOC", "Documentation Home")).getId();
			// The post holds only the blog-tree macro, so its view shows the tree of blog posts in
			// DOC.
			post = Confluence.createBlogPost(doc, "News", "<ac:structured-macro ac:name=\"blog-tree\"/>", null).getId();
		} finally {
			AuthenticatedUserThreadLocal.set(null);
		}
	}

	@Test
	void macrosListHeadingsAndBlogPostsAndShareTheFullAddress() throws Exception {
		// bob reads the page, so the macros render with an ordinary user's rights.
		String view = get("/pages/viewpage.action?pageId=" + page, "bob:bob").body();
		// The anchor id joins the page title and the heading text without spaces: "Q&A" plus "-"
		// plus "FirstPart", escaped as Q&amp;A-FirstPart. The table-of-contents link and the
		// heading's id must match.
		assertTrue(view.contains("<a href=\"#Q&amp;A-FirstPart\">First Part</a>") && view.contains("<h2 id=\"Q&amp;A-FirstPart\">"), view);
		// The shared address is absolute and carries the server's real port. Its path
		// /display/DOC/Q%26A is percent-encoded a second time, so %26 becomes %2526.
		assertTrue(view.contains("?url=http%3A%2F%2Flocalhost%3A" + launcher.getPort() + "%2Fdisplay%2FDOC%2FQ%2526A\""), view);
		String blog = get("/pages/viewpage.action?pageId=" + post, "bob:bob").body();
		// The new post comes first in the tree and is followed by at least one more link.
		assertTrue(blog.contains("<ul><li><a href=\"/pages/viewpage.action?pageId=" + post + "\">News</a></li><li><a href"), blog);
		// "Version One Released" closes the list.
		assertTrue(blog.contains(">Version One Released</a></li></ul>"), blog);
	}

	@Test
	void theTreeAndScrollerViewsShowPermittedChildrenAndRenderedItems() throws Exception {
		// The tree is requested for "Documentation Home", the parent chosen for the page in
		// content().
		String tree = get("/plugins/bravelix/toolkit/pagetree.action?pageId=" + Confluence.getPage("DOC", "Documentation Home").getId(), "bob:bob").body();
		// The children are filtered by bob's rights, so "Internal Notes" must not appear even
		// though it is in the same space.
		assertTrue(tree.contains("<li><a href=\"/pages/viewpage.action?pageId=" + page + "\">Q&amp;A</a></li>") && !tree.contains("Internal Notes"), tree);
		// Filters by the label "settings" and includes pages; each hit is rendered as a div of
		// class item holding the page's own body.
		String scroller = get("/plugins/bravelix/topictree/loadinfinitescroller.action?labels=settings&includePages=true&spaceKey=DOC", "bob:bob").body();
		assertTrue(scroller.contains("<div class=\"item\"><p>Settings live in"), scroller);
	}

	@Test
	void adminScreensShowWhatIsStored() throws Exception {
		// Stores a directory through the setter; the next line reads it back from the viewing
		// screen.
		send("POST", "/admin/plugins/bravelix/setdirectoryexternaldevelopmentmode.action", "admin:admin", "externalLocation=/tmp/themes");
		assertTrue(get("/admin/plugins/bravelix/externaldevelopmentmode.action", "admin:admin").body().contains("value=\"/tmp/themes\""));
		// Creates the default theme content, including the themepressdefault space and its layout
		// pages that the lookup below needs.
		send("POST", "/plugins/bravelix/themepress/adminsetupdefaults.action", "admin:admin", null);
		get("/plugins/bravelix/themepress/setlayoutpage.action?layoutSelection=.bravelix.layout.Community&pageId=" + page, "admin:admin");
		// The audit of the Community layout page lists the pages that use it, and Q&A has just
		// been given that layout.
		String audit = get("/plugins/bravelix/themepress/architectpageaudit.action?pageId="
				+ Confluence.getPage("themepressdefault", ".bravelix.layout.Community").getId(), "admin:admin").body();
		// Here the link is the /display form of the address, with & percent-encoded once.
		assertTrue(audit.contains("<li><a href=\"/display/DOC/Q%26A\">Q&amp;A</a></li>"), audit);
	}
}
