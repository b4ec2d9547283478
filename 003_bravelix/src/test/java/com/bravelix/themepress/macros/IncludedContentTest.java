/*
 * Builds fresh pages in DOC from storage-format XML, then checks what the inclusion macros and
 * actions render. The helpers at the end compose that XML: block wraps a body in a named
 * content-block, macro writes name–value parameters, and page creates and labels a page.
 */
package com.bravelix.themepress.macros;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Page;
import com.bravelix.HostTest;
import com.bravelix.core.confluence.Confluence;

import org.junit.jupiter.api.Test;

/** Macros and actions that show other pages' content: their sections (blocks), rendered. */
class IncludedContentTest extends HostTest {

	@Test
	void includeSectionAndIncludeMultiPageContentShowTheRenderedSections() throws Exception {
		// The space-name macro inside the first block checks that an included section is rendered,
		// not copied raw.
		page("Sections", block("first", "<p>In <ac:structured-macro ac:name=\"space-name\"/>.</p>")
				+ block("second", "<p>Second.</p>"), "sectioned", null);
		page("Plain", "<p>Plain text.</p>", "sectioned", null);
		// The multi-page macro selects DOC pages labelled sectioned and shows only their section
		// named second. Plain has no such section, so it is expected to give the empty
		// included-page div.
		page("Includer", macro("include-section", "page", "Sections")
				+ macro("include-multi-page-content", "spacekey", "DOC", "labels", "sectioned", "section-names", "second",
						"render-without-sections", "true"), null, null);
		String view = get("/display/DOC/Includer", "bob:bob").body();
		assertTrue(view.contains("<div class=\"bravelix-include-section\"><div class=\"bravelix-block\""), view);
		assertTrue(view.contains("<p>In <span class=\"space-name\">Documentation</span>"), view);
		assertTrue(view.contains("<div class=\"included-page\"><p>Second.</p></div><div class=\"included-page\"></div>"), view);
	}

	@Test
	void includeContentByLabelLeavesOutTheCurrentPage() throws Exception {
		page("Shared", block("main", "<p>Shared text.</p>"), "shared", null);
		// Self Includer also carries the shared label, so it matches its own label query. Yet it
		// must still render Shared's text.
		page("Self Includer", macro("include-content", "labels", "shared"), "shared", null);
		String view = get("/display/DOC/Self+Includer", "bob:bob").body();
		assertTrue(view.contains("<p>Shared text.</p>"), view);
	}

	@Test
	void randomContentShowsTheNextChildsNamedSections() throws Exception {
		Page parent = page("Rotator", "<p>Rotates.</p>", null, null);
		Page first = page("Child One", block("main", "<p>One main.</p>"), "rot", parent);
		page("Child Two", block("main", "<p>Two main.</p>") + block("aside", "<p>Two aside.</p>"), "rot", parent);
		// nonRandom=true, with currentPageId set to Child One, makes the next child, Child Two,
		// the one shown. sectionNames=aside keeps only its aside block, so no "main." text may
		// appear.
		String body = get("/plugins/bravelix/toolkit/renderrandomcontent.action?nonRandom=true&labels=rot&sectionNames=aside"
				+ "&pageId=" + parent.getId() + "&currentPageId=" + first.getId(), "bob:bob").body();
		assertTrue(body.contains("<div class=\"bravelix-block\"") && body.contains("<p>Two aside.</p>"), body);
		assertFalse(body.contains("main."), body);
	}

	@Test
	void theTopicTreeSkipsHitsAndEndsAPageWithOneMoreEntry() throws Exception {
		for (String title : new String[] { "Topic A", "Topic B", "Topic C" }) {
			page(title, "<p>x</p>", "topic", null);
		}
		// maxResultsPerLabel=1 limits each load to one hit, followed by a single "More..." entry.
		// Adding skipResults=1 moves on to Topic B.
		String load = "/plugins/bravelix/topictree/loadcontent.action?includePages=true&spaceKeysOrCategories=DOC&label=topic"
				+ "&maxResultsPerLabel=1";
		String first = get(load, "bob:bob").body();
		assertTrue(first.contains("\"title\":\"Topic A\""), first);
		// Splitting on the escaped "More..." gives one more piece than there are matches, so
		// exactly one is present.
		assertEquals(1, first.split("More\\.\\.\\.").length - 1, first);
		String next = get(load + "&skipResults=1", "bob:bob").body();
		assertTrue(next.contains("\"title\":\"Topic B\"") && !next.contains("Topic A"), next);
	}

	/**
	 * Creates the page in DOC. A non-null parent nests it, and a null label leaves it unlabelled.
	 */
	private static Page page(String title, String body, String label, Page parent) {
		Page page = Confluence.createPage(Confluence.getSpace("DOC"), title, body, false, parent);
		if (label != null) {
			Confluence.addLabel(label, page);
		}
		return page;
	}

	/**
	 * The body is inserted as given, without escaping, so it must already be valid storage XML.
	 */
	private static String block(String name, String body) {
		return "<ac:structured-macro ac:name=\"content-block\"><ac:parameter ac:name=\"name\">" + name
				+ "</ac:parameter><ac:rich-text-body>" + body + "</ac:rich-text-body></ac:structured-macro>";
	}

	/**
	 * The parameters alternate name and value. For example, macro("include-content", "labels",
	 * "shared") writes one labels parameter with the value shared. An odd count makes parameters[i
	 * + 1] throw ArrayIndexOutOfBoundsException.
	 */
	private static String macro(String name, String... parameters) {
		StringBuilder macro = new StringBuilder("<ac:structured-macro ac:name=\"" + name + "\">");
		for (int i = 0; i < parameters.length; i += 2) {
			macro.append("<ac:parameter ac:name=\"" + parameters[i] + "\">" + parameters[i + 1] + "</ac:parameter>");
		}
		return macro.append("</ac:structured-macro>").toString();
	}
}
