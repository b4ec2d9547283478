/*
 * Tests MacroParser's reading and rewriting of storage format, the tree-hopper links that
 * PageWrapper reports, and lenient number helpers, all on a reset host site. page(body) creates
 * and logs in ann, gives her EDITSPACE on a new DOC space and stores Home with the body, so later
 * writes run as a user who may edit. logOut clears the thread-local user after each test so no
 * login carries into the next.
 */
package com.bravelix.themepress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixNumber;
import com.bravelix.themepress.extractor.TreeHopperRelationshipExtractor;
import com.bravelix.themepress.model.PageWrapper;
import com.bravelix.themepress.util.MacroParser;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Site;

class ThemePressGapsTest {

	/**
	 * A paragraph followed by a body-class macro with a class parameter and a zen-master macro
	 * with a title parameter.
	 */
	static final String BODY = "<p>Intro</p><ac:structured-macro ac:name=\"body-class\">"
			+ "<ac:parameter ac:name=\"class\">wide</ac:parameter></ac:structured-macro>"
			+ "<ac:structured-macro ac:name=\"zen-master\"><ac:parameter ac:name=\"title\">M</ac:parameter>"
			+ "</ac:structured-macro>";

	@BeforeEach
	void freshSite() {
		Site.reset();
	}

	@AfterEach
	void logOut() {
		AuthenticatedUserThreadLocal.set(null);
	}

	static ConfluenceUser logIn(String name) {
		// An empty groups array gives a user with no group rights; the user also becomes the
		// current user.
		ConfluenceUser user = (ConfluenceUser) Confluence.createUser(name, name, "x@x", "pw", new String[0]);
		AuthenticatedUserThreadLocal.set(user);
		return user;
	}

	static Page page(String body) {
		ConfluenceUser ann = logIn("ann");
		// This creates ann and the DOC space, so it can run only once per reset site.
		Space space = Confluence.createSpace("DOC", "Docs", "", false);
		space.addPermission(SpacePermission.createUserSpacePermission("EDITSPACE", space, ann));
		return Confluence.createPage(space, "Home", body, false, null);
	}

	@Test
	void macrosAreRenamedAndReadFromStorageFormatOrByName() throws Exception {
		Page page = page(BODY);
		// The rewritten body keeps its leading paragraph.
		String jiggled = MacroParser.jiggleMacrosInStorageFormat(page);
		assertTrue(jiggled.startsWith("<p>Intro</p>"));
		// The rename works on the given text, not on the stored page; afterwards body-class is
		// gone and html-add-class keeps its parameter.
		String renamed = MacroParser.renameMacroInStorageFormat(page, jiggled, "body-class", "html-add-class");
		assertTrue(MacroParser.extractMacrosFromStorageFormat(page, renamed, "body-class").isEmpty());
		List<MacroDefinition> added = MacroParser.extractMacrosFromStorageFormat(page, renamed, "html-add-class");
		assertEquals(1, added.size());
		assertEquals("wide", MacroParser.getStringParameter(added.get(0), "class"));
		// Writing the extracted macro back to storage format yields text found inside the renamed
		// body.
		assertTrue(renamed.contains(MacroParser.macrosAsStorageFormat(page, added)));

		// (page, storage format, name) reads the given text; (page, name, parameter) the page body
		assertEquals(1, MacroParser.extractMacros(page, renamed, "zen-master").size());
		// This form reads the stored body, where body-class was never renamed. It finds macros of
		// that name carrying the parameter, and zen-master has no class.
		assertEquals(1, MacroParser.extractMacros(page, "body-class", "class").size());
		assertTrue(MacroParser.extractMacros(page, "zen-master", "class").isEmpty());

		MacroDefinition master = MacroParser.extractMacros(page, "zen-master", "title").get(0);
		// The id is taken from the macro as read; replaceMacro then stores the edited macro in its
		// place, and re-reading the page from the site shows the changed title.
		MacroDefinition id = MacroParser.macroId(master);
		MacroParser.setParameter(master, "title", "Changed", page);
		MacroParser.replaceMacro(page, id, master, "", false);
		assertEquals("Changed", MacroParser.getStringParameter(
				MacroParser.firstMacro(Confluence.getPage("DOC", "Home"), "zen-master"), "title"));
	}

	/**
	 * The page parameter may carry a space key, as in "OTH:Far", or a bare title resolved in the
	 * same space.
	 */
	static String hopper(String target) {
		return "<ac:structured-macro ac:name=\"tree-hopper\"><ac:parameter ac:name=\"page\">" + target
				+ "</ac:parameter></ac:structured-macro>";
	}

	@Test
	void treeHopperTargetsFollowTheChildrenAndNameTheHopperAsParent() {
		Space docs = Confluence.createSpace("DOC", "Docs", "", false);
		Space other = Confluence.createSpace("OTH", "Other", "", false);
		// Hub hops to a page in another space, to a page in its own space and to itself, and also
		// has a real child.
		Page hub = Confluence.createPage(docs, "Hub", hopper("OTH:Far") + hopper("Near") + hopper("Hub"), false, null);
		Page child = Confluence.createPage(docs, "Child", "", false, hub);
		// Near's only hop points to a title that no page has.
		Page near = Confluence.createPage(docs, "Near", hopper("Missing"), false, null);
		Page far = Confluence.createPage(other, "Far", "", false, null);
		logIn("ann");
		((SearchManager) Site.component("searchManager")).registerExtractor(new TreeHopperRelationshipExtractor());
		// The real child comes first, then the hop targets far and near; Hub's hop to itself is
		// not listed.
		assertEquals(List.of(child, far, near), PageWrapper.getBypassingCache(hub).getChildrenWithTreeHoppers());
		assertEquals(List.of(hub), PageWrapper.getBypassingCache(far).getTreeHopperParents());
		// A hop to a missing page yields no targets.
		assertTrue(PageWrapper.getBypassingCache(near).getTreeHopperTargets().isEmpty());
		// Being a real child of hub does not make hub a tree-hopper parent.
		assertTrue(PageWrapper.getBypassingCache(child).getTreeHopperParents().isEmpty());
	}

	@Test
	void randomIndexStaysInTheListAndNumbersParseLeniently() {
		List<String> three = List.of("a", "b", "c");
		boolean[] seen = new boolean[3];
		// With 200 draws over three items, every index is expected to come up.
		for (int i = 0; i < 200; i++) {
			seen[BravelixNumber.randomIndex(three)] = true;
		}
		assertTrue(seen[0] && seen[1] && seen[2]);
		assertEquals(0, BravelixNumber.randomIndex(List.of("only")));
		// A sign and leading space are read and trailing text is ignored; null and non-numeric
		// text give 0, and a value beyond int range is kept whole.
		assertEquals(-3, BravelixNumber.parseLong(" -3 blocks"));
		assertEquals(0, BravelixNumber.parseLong(null));
		assertEquals(0, BravelixNumber.longValue("css"));
		assertEquals(1700000000000L, BravelixNumber.longValue("1700000000000"));
	}
}
