/*
 * Tests the macro base classes. GreetMacro, a BravelixNoBodyMacro subclass, fills the velocity
 * context from its parameters and renders a template. It is registered as "greet", so a greet
 * macro in page storage format is rendered through Confluence.render. The second test builds a
 * BravelixMacroContext directly on a fixed parameter map and checks each value reader, its
 * defaults and how it resolves page links. site() resets the host and creates space DS with page
 * Welcome, which becomes the context page.
 */
package com.bravelix.core.macros;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;

import host.MacroRegistry;
import host.Site;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MacroBasesTest {

	Space space;
	Page page;

	/** Shows its greeting, count (3 by default) and loud flag (true by default) with the page title. */
	static class GreetMacro extends BravelixNoBodyMacro {
		@Override
		@SuppressWarnings("rawtypes")
		public synchronized String execute(Map parameters, String body, ConversionContext context)
				throws MacroExecutionException {
			super.execute(parameters, body, context);
			// A count that isn't a number falls back to 3, so "many" in the render test gives 3.
			velocityContextAdd("count", integerValue("count", 3));
			// "no" is read as false even though the default is true.
			velocityContextAdd("loud", booleanValue("loud", true));
			return renderTemplate("templates/test-macro.vm");
		}
	}

	@BeforeEach
	void site() {
		Site.reset();
		space = Confluence.createSpace("DS", "Docs", "", false);
		page = Confluence.createPage(space, "Welcome", "", false, null);
		// Registering under "greet" is what lets ac:name="greet" in a page body reach this macro.
		Site.<MacroRegistry>component("macroRegistry").register("greet", new GreetMacro());
	}

	@Test
	void macroRendersItsTemplateWithParametersAndPage() {
		// The &amp; entity in the greeting reaches the template decoded as "&".
		page.setBodyAsString("<p>Before</p><ac:structured-macro ac:name=\"greet\"><ac:parameter ac:name=\"greeting\">"
				+ "Hi &amp; bye</ac:parameter><ac:parameter ac:name=\"count\">many</ac:parameter>"
				+ "<ac:parameter ac:name=\"loud\">no</ac:parameter></ac:structured-macro>");
		// The paragraph before the macro is kept as it is; the template output ends with a
		// newline.
		assertEquals("<p>Before</p><p>Hi & bye, 3, false on Welcome</p>\n", Confluence.render(page));
	}

	@Test
	void parameterValuesFollowTheirRules() throws Exception {
		Space other = Confluence.createSpace("OTHER", "Other", "", false);
		Page here = Confluence.createPage(space, "Target", "", false, null);
		Page there = Confluence.createPage(other, "Target", "", false, null);
		// The key "" is the unnamed parameter, which is read back below under the name "0".
		Map<String, String> parameters = Map.of("", "first", "flag", "Yes", "n", "12", "bad", "x1", "local", "Target#Intro",
				"remote", "Go|OTHER:Target", "lost", "Nowhere", "width", "40");
		// The page's conversion context makes Welcome the context page, so it is the fallback when
		// a page value is missing.
		BravelixMacroContext context = new BravelixMacroContext(parameters, null, Confluence.getConversionContext(page));

		assertEquals("first", context.stringValue("0"));
		// "Yes" reads as true; a missing flag is false unless a default is passed.
		assertTrue(context.booleanValue("flag"));
		assertFalse(context.booleanValue("missing"));
		assertTrue(context.booleanValue("missing", true));
		assertEquals(12, context.integerValue("n", 5));
		// "x1" is not a number, so the default 5 is returned.
		assertEquals(5, context.integerValue("bad", 5));
		assertEquals(5, context.integerValue("missing", 5));
		// A bare number gains "px"; a missing height uses the long default, 80 giving "80px".
		assertEquals("40px", context.pixelSize("width"));
		assertEquals("80px", context.pixelSize("height", 80L));

		// The title before '#' is looked up in the space of the context page, so "Target" resolves
		// to the page in DS.
		assertSame(here, context.pageFromValue("local", null));
		// The second argument sets the space used for a title without a key: with there, "Target"
		// resolves in OTHER.
		assertSame(there, context.pageFromValue("local", there));
		// In "Go|OTHER:Target", the text before '|' is the link body and OTHER:Target gives the
		// space key and title.
		assertSame(there, context.pageFromValue("remote", null));
		assertEquals("Intro", context.anchorFromValue("local"));
		assertNull(context.pageFromValue("lost", null));
		// The one-argument form falls back to the context page both when the title is unresolved
		// and when the parameter is absent.
		assertSame(page, context.pageFromValue("lost"));
		assertSame(page, context.pageFromValue("missing"));

		// A resolved link puts the page URL into linkUrl and the text before '|' into linkBody; an
		// unresolvable page throws.
		context.handleComplexLinkValues("remote", "url", "selector", true);
		assertEquals(Confluence.getPageURL(there), context.getVelocityContext().get("linkUrl"));
		assertEquals("Go", context.getVelocityContext().get("linkBody"));
		assertThrows(MacroExecutionException.class, () -> context.handleComplexLinkValues("lost", "url", "selector"));
	}
}
