/*
 * Tests the facade's rendering stack: storage-format macros, links and headings turned into HTML,
 * macro round trips through storage and editor formats, wiki markup migration, Velocity templates,
 * and merging and diffing of content. Setup resets the site, stores a Home page in a DS space and
 * registers two Wrap macros under the names outer and inner, which the tests then use by name.
 * Wrap puts the rendering page's title and its word parameter into its output, so the expected
 * strings show which page and parameters each macro received.
 */
package com.bravelix.core.confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import host.MacroRegistry;
import host.Site;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RenderingTest {

	/**
	 * Stored afresh before each test; its title fills every Wrap tag and its id appears in the
	 * expected links.
	 */
	Page home;

	/** A macro that wraps its body in a tag named by the macro, showing its parameters and page. */
	record Wrap(String tag) implements Macro {
		/**
		 * Opens a tag named by the macro with a title attribute from the context's entity, then
		 * emits the word parameter and the body; a null body becomes empty, so a bodiless call
		 * yields only the word.
		 */
		public String execute(Map<String, String> parameters, String body, ConversionContext context) {
			return "<" + tag + " title=\"" + context.getEntity().getTitle() + "\">" + parameters.get("word")
					+ (body == null ? "" : body) + "</" + tag + ">";
		}
		/**
		 * The rich-text body type matches the ac:rich-text-body wrapper that the tests put around
		 * nested content.
		 */
		public BodyType getBodyType() { return BodyType.RICH_TEXT; }
		public OutputType getOutputType() { return OutputType.BLOCK; }
	}

	@BeforeEach
	void site() {
		Site.reset();
		home = new Page();
		home.setTitle("Home");
		home.setSpace(new Space("DS"));
		Site.<PageManager>component("pageManager").store(home);
		MacroRegistry macros = Site.component("macroRegistry");
		macros.register("outer", new Wrap("section"));
		macros.register("inner", new Wrap("b"));
	}

	@Test
	void macrosRenderInnerFirstWithTheirParametersForThePage() {
		// The body mixes plain markup, outer wrapping inner, a macro name with no registration and
		// a link to Home; B&amp;C is an escaped parameter value.
		String body = "<p>x</p><ac:structured-macro ac:name=\"outer\"><ac:parameter ac:name=\"word\">A</ac:parameter>"
				+ "<ac:rich-text-body><p>y<ac:structured-macro ac:name=\"inner\"><ac:parameter ac:name=\"word\">B&amp;C"
				+ "</ac:parameter></ac:structured-macro><br></p></ac:rich-text-body></ac:structured-macro>"
				+ "<ac:structured-macro ac:name=\"missing\"/><ac:link><ri:page ri:content-title=\"Home\"/></ac:link>";
		home.setBodyAsString(body);
		// Expected: inner renders inside outer with its parameter unescaped to B&C, the
		// unregistered macro becomes an error span, br becomes a self-closed tag, and the link
		// points at the page id.
		assertEquals("<p>x</p><section title=\"Home\">A<p>y<b title=\"Home\">B&C</b><br /></p></section>"
				+ "<span class=\"error\">Unknown macro: {missing}</span>"
				+ "<a href=\"/pages/viewpage.action?pageId=" + home.getId() + "\">Home</a>", Confluence.render(home));
		// A heading gets an id made of the page title, a hyphen and the heading text with spaces
		// removed: Home and Getting Started give Home-GettingStarted.
		assertEquals("<h2 id=\"Home-GettingStarted\">Getting Started</h2>", Confluence.render("<h2>Getting Started</h2>", home));
		assertEquals("Home-GettingStarted", Confluence.anchorTitleFor(home.getIdAsString(), "Getting Started"));
	}

	@Test
	void macrosRoundTripThroughStorageFormat() throws Exception {
		// inner is built with setters and carries a parameter holding a less-than sign; outer uses
		// the builder and embeds inner's storage form in its rich-text body.
		MacroDefinition inner = new MacroDefinition();
		inner.setName("inner");
		inner.getParameters().put("word", "a<b");
		MacroDefinition outer = MacroDefinition.builder().withName("outer").withParameters(Map.of("id", "7"))
				.withMacroBody(new RichTextMacroBody("<p>" + Confluence.macroToStorageFormat(inner, home) + "</p>")).build();
		String storage = "<p>before</p>" + Confluence.macroAsStorage(home, outer);
		List<MacroDefinition> found = new ArrayList<>();
		// Replacing each macro with its own storage form must reproduce the input, and the visit
		// order has the nested macro first: inner at index 0, outer at 1.
		String same = Confluence.getXhtmlContent().replaceMacroDefinitionsWithString(storage,
				Confluence.getConversionContext(home), macro -> {
					found.add(macro);
					return Confluence.macroAsStorage(home, macro);
				});
		assertEquals(storage, same);
		assertEquals("inner", found.get(0).getName());
		assertEquals("a<b", found.get(0).getParameter("word"));
		assertEquals(outer.getBodyText(), found.get(1).getBodyText());
		assertEquals("7", found.get(1).getParameter("id"));
		// Each macro's word is set to its own name, so the rendered output shows outer and inner
		// as the words.
		String updated = Confluence.getXhtmlContent().updateMacroDefinitions(storage, Confluence.getConversionContext(home), macro -> {
			macro.getParameters().put("word", macro.getName());
			return macro;
		});
		assertTrue(Confluence.render(updated, home).endsWith("<section title=\"Home\">outer<p><b title=\"Home\">inner</b></p></section>"));
		// Editor content hides the storage macro tags, and converting it back must give the
		// original storage exactly.
		String editor = Confluence.convertToEditorContent(storage, home);
		assertFalse(editor.contains("ac:structured-macro"));
		FormatConverter converter = Site.component("formatConverter");
		assertEquals(storage, converter.convertToStorageFormat(editor, Confluence.getRenderContext(home)));
	}

	@Test
	void wikiMarkupBecomesStorageFormat() {
		// h1. becomes a heading, *bold* strong and _it_ em, a single newline a line break, a blank
		// line a new block, and the {outer:word=W} block a structured macro of schema version 1
		// whose list becomes its rich-text body.
		assertEquals("<h1>Title</h1><p><strong>bold</strong> and <em>it</em><br />next</p>"
				+ "<ac:structured-macro ac:name=\"outer\" ac:schema-version=\"1\"><ac:parameter ac:name=\"word\">W</ac:parameter>"
				+ "<ac:rich-text-body><ul><li>a</li></ul></ac:rich-text-body></ac:structured-macro>",
				Confluence.migrateWikiMarkupToStorage("h1. Title\n*bold* and _it_\nnext\n\n{outer:word=W}\n* a\n{outer}", home));
	}

	@Test
	void velocityRendersClasspathTemplatesAndText() {
		// The template path works with or without a leading slash, as the two calls below show.
		assertEquals("Hello Ann: &lt;b&gt;\n", Confluence.renderWithVelocityContext("templates/greeting.vm", Map.of("name", "Ann")));
		assertTrue(Confluence.getRenderedVelocityTemplate("/templates/greeting.vm", Map.of("name", "Bo")).startsWith("Hello Bo: $"));
		Properties properties = new Properties();
		properties.setProperty("colour", "red");
		// Plain template text is rendered too, with values taken from a Properties object.
		assertEquals("a { color: red; }", Confluence.getRenderedVelocityContent("a { color: $colour; }", properties));
		// Broken Velocity syntax is expected to come back unchanged instead of throwing.
		assertEquals("#if( broken", Confluence.renderSafeVelocityTemplate("#if( broken", Map.of()));
		assertTrue(BravelixVelocityContext.getDefaultVelocityContext().containsKey("generalUtil"));
	}

	@Test
	void editsMergeUnlessTheyTouchTheSamePlaceAndDiffByBlock() throws Exception {
		String base = "<p>one</p><p>two</p><p>three</p>";
		// Merges are three-way against base: edits to different paragraphs combine, edits to the
		// same paragraph conflict, and when both sides replace everything the merged content is
		// null.
		var merger = Confluence.getMergerManager().getMerger();
		assertEquals("<p>ONE</p><p>two</p><p>THREE</p>",
				merger.mergeContent(base, "<p>ONE</p><p>two</p><p>three</p>", "<p>one</p><p>two</p><p>THREE</p>").getMergedContent());
		assertTrue(merger.mergeContent(base, "<p>1</p><p>two</p><p>three</p>", "<p>uno</p><p>two</p><p>three</p>").hasConflicts());
		assertNull(merger.mergeContent(base, "<p>1</p>", "<p>2</p>").getMergedContent());
		// The edited page is never stored; the differ needs only its body.
		Page edited = new Page();
		home.setBodyAsString(base);
		edited.setBodyAsString("<p>one</p><p>2</p><p>three</p>");
		// The diff works per block: the changed paragraph shows as a removed block followed by an
		// added one, while unchanged blocks pass through as they are.
		assertEquals("<div class=\"diff\"><p>one</p><p class=\"diff-block-removed\"><del>two</del></p>"
				+ "<p class=\"diff-block-added\"><ins>2</ins></p><p>three</p></div>", Confluence.getHtmlDiffer().diff(home, edited));
	}
}
