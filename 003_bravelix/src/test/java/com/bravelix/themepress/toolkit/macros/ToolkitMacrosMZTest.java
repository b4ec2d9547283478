/*
 * Checks the M to Z toolkit macros in two ways: through the rendered seed page as sally and as an
 * anonymous reader, and by calling the macros directly. Direct calls use a
 * DefaultConversionContext over the Toolkit Macros page, and AuthenticatedUserThreadLocal is set
 * to the user each check needs. Each test resets the thread's user in finally so it does not leak
 * into later tests.
 */
package com.bravelix.themepress.toolkit.macros;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.RenderContext;
import com.bravelix.HostTest;
import com.bravelix.core.confluence.Confluence;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ToolkitMacrosMZTest extends HostTest {

	@Test
	void theSeedPageShowsWhatTheMacrosCompute() throws Exception {
		String page = get("/display/DOC/Toolkit+Macros", "sally:sally").body();
		assertTrue(page.contains("<span class=\"space-name\">Documentation</span>"));
		assertTrue(page.contains("The team's own space."));
		assertTrue(page.contains(">Getting Started</a><ul><li><a href=\"/pages/viewpage.action?pageId="));
		assertTrue(page.contains("<a class=\"previous-page\" href=\"/pages/viewpage.action?pageId="));
		assertTrue(page.contains("<div class=\"wrap note\"><p>Wrapped text.</p></div>"));
		assertTrue(page.contains("<div class=\"zen-bin-header\">A bin</div>"));
		assertTrue(page.contains("<span class=\"secondary-color\">Secondary colour</span>"));
		assertTrue(page.contains("Only for signed-in users."));
		assertTrue(page.contains("<span class=\"user\" data-username=\"sally\">Sally Space</span>"));
		assertTrue(page.contains("url('/download/attachments/"));
		assertTrue(page.contains("Not watching this space"));
		String anonymous = get("/display/DOC/Toolkit+Macros", null).body();
		assertFalse(anonymous.contains("Only for signed-in users."));
		// An anonymous reader gets a restricted-content placeholder instead of the signed-in text.
		assertTrue(anonymous.contains("<span class='restricted-content' "));
		assertFalse(anonymous.contains("Internal Notes"));
	}

	@Test
	void restrictShowsItsBodyOnlyToTheUsersAndSpaceReadersItNames() throws Exception {
		var page = Confluence.getPage("DOC", "Toolkit Macros");
		// Calling execute directly needs a conversion context bound to the page. The acting user
		// comes from the thread-local.
		var context = new DefaultConversionContext(new RenderContext(page));
		RestrictContentMacro restrict = new RestrictContentMacro();
		try {
			AuthenticatedUserThreadLocal.set(Confluence.getConfluenceUser("bob"));
			// With no "any" parameter, one condition that holds is enough. bob being listed shows
			// the body, bob being absent hides it, and TEAM alone hides it because bob cannot read
			// TEAM.
			assertTrue(restrict.execute(Map.of("users", "bob,sally"), "secret", context).contains("secret"));
			assertFalse(restrict.execute(Map.of("users", "sally"), "secret", context).contains("secret"));
			assertFalse(restrict.execute(Map.of("", "TEAM"), "secret", context).contains("secret"));
			assertTrue(restrict.execute(Map.of("", "TEAM", "users", "bob"), "secret", context).contains("secret"));
			// any=false requires every condition to hold. TEAM fails for bob, so the body is
			// hidden even though bob is listed.
			assertFalse(restrict.execute(Map.of("", "TEAM", "users", "bob", "any", "false"), "secret", context).contains("secret"));
			assertFalse(restrict.execute(Map.of("restrict-page", "Internal Notes", "any", "false"), "secret", context).contains("secret"));
			AuthenticatedUserThreadLocal.set(Confluence.getConfluenceUser("sally"));
			// The empty-named parameter can list several space keys separated by a space. sally
			// can read both TEAM and DOC, so all conditions hold.
			assertTrue(restrict.execute(Map.of("", "TEAM DOC", "any", "false"), "secret", context).contains("secret"));
		} finally {
			AuthenticatedUserThreadLocal.set(null);
		}
	}

	@Test
	void wrapNeedsNoTagToggleLabelNamesNoUsersAndPageTreeShowsOnlyAReadableRoot() throws Exception {
		var context = new DefaultConversionContext(new RenderContext(Confluence.getPage("DOC", "Toolkit Macros")));
		// The same tree parameters are used for both users, so only the reader differs between the
		// two checks.
		Map<String, String> tree = Map.of("root", "Internal Notes", "showRoot", "true");
		try {
			AuthenticatedUserThreadLocal.set(Confluence.getConfluenceUser("bob"));
			assertTrue(new WrapMacro().execute(Map.of(), "<p>x</p>", context).contains("<div class=\"wrap\"><p>x</p></div>"));
			// with no users named, an editor of the page gets the toggle
			assertTrue(new ToggleLabelMacro().execute(Map.of("label", "toolkit"), null, context).contains("toggle-label"));
			assertFalse(new PageTreeMacro().execute(tree, null, context).contains("Internal Notes"));
			// InviteUserMacro refuses a user outside the named group by throwing, with a message
			// that names the group.
			MacroExecutionException notMember = assertThrows(MacroExecutionException.class,
					() -> new InviteUserMacro().execute(Map.of("group-name", "team-members"), null, context));
			assertEquals("You are not a member of team-members.", notMember.getMessage());
			AuthenticatedUserThreadLocal.set(Confluence.getConfluenceUser("sally"));
			// sally can read the root, so the tree shows it as a link.
			assertTrue(new PageTreeMacro().execute(tree, null, context).contains(">Internal Notes</a>"));
		} finally {
			AuthenticatedUserThreadLocal.set(null);
		}
	}
}
