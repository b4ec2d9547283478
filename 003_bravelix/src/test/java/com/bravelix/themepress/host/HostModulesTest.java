/*
 * Checks what the plug-in takes from the host: an add-on's CSS in the theme bundle and its panel
 * in the designer, web items outside the admin console, a dark feature that switches render
 * profiling, and what the designer offers DOC. The profiling test captures System.err around a
 * page view to see the debug logs. The designer test changes architect-page visibility and
 * restricted page designs and undoes the visibility change.
 */
package com.bravelix.themepress.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravelix.HostTest;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.profiling.RenderPerformanceProfiling;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The host's parts that the plug-in's modules rest on (module types, web items outside the admin console, dark
 * features), and what the designer offers a space.
 */
class HostModulesTest extends HostTest {

	/**
	 * Path prefix of the ThemePress actions.
	 */
	static final String NS = "/plugins/bravelix/themepress/";

	@Test
	void theExampleAddOnGivesItsCssToTheThemeBundleAndItsPanelToTheDesigner() throws Exception {
		// The add-on's CSS rule is part of the theme's CSS bundle, which a visitor can fetch.
		assertTrue(get("/plugins/servlet/themepress/cssbundle/vanilla~~~x~~~all", null).body()
				.contains(".example-addon { border-left: 4px solid teal; }"));
		String designer = get(NS + "loaddesigner.action?key=DOC", "bob:bob").body();
		// The panel is rendered in the designer with data attributes naming the app and its
		// selector.
		assertTrue(designer.contains("data-app=\"com.example.addon\" data-selector=\"#example-panel\">\n<h3>Example panel</h3>"
				+ "<p class=\"example-addon-panel\">"), designer);
	}

	@Test
	void learnThemePressShowsInTheWebItemsOutsideTheAdminConsole() throws Exception {
		// The learn item shows outside the admin console and not inside it.
		assertTrue(get("/plugin-items", "bob:bob").body().contains("id=\"bravelix-learn\""));
		assertFalse(get("/admin/plugin-items", "bob:bob").body().contains("id=\"bravelix-learn\""));
	}

	@Test
	void theProfilingDarkFeatureTurnsRenderProfilingOnAndOff() throws Exception {
		// The dark feature key is set by appending true or false to enabled=.
		String feature = "/admin/darkfeature?key=com.bravelix.themepress.profiling&enabled=";
		// bob may not switch the feature.
		assertEquals(403, send("POST", feature + "true", "bob:bob", null).statusCode());
		assertEquals("com.bravelix.themepress.profiling on", send("POST", feature + "true", "admin:admin", null).body().trim());
		// The switch affects the plug-in's static state in this same JVM, so it can be read
		// directly.
		assertTrue(RenderPerformanceProfiling.isProfilingOn());
		assertTrue(logOfReading("/display/DOC/Layout+Demo").contains("DEBUG com.bravelix.themepress.profiling.RenderPerformanceProfiling"));
		send("POST", feature + "false", "admin:admin", null);
		assertFalse(RenderPerformanceProfiling.isProfilingOn());
		// With the feature off, the profiler logs nothing while a page is read.
		assertFalse(logOfReading("/display/DOC/Layout+Demo").contains("RenderPerformanceProfiling"));
	}

	/** What the host logs to the console (slf4j-simple writes to System.err) while the page is read. */
	private String logOfReading(String path) throws Exception {
		// The original stream is saved so it can be restored afterwards.
		PrintStream console = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// autoflush is on, so what is logged reaches the buffer before it is read.
		System.setErr(new PrintStream(log, true));
		try {
			get(path, "admin:admin");
		} finally {
			// stderr is restored even if the request fails, so later output is not captured.
			System.setErr(console);
		}
		// The buffer is decoded with the platform's default charset.
		return log.toString();
	}

	@Test
	void theDesignerOffersASpaceOnlyTheArchitectPagesAndPageDesignsItAllows() throws Exception {
		// The defaults create the Community layout page in themepressdefault, which the designer
		// then offers.
		send("POST", NS + "adminsetupdefaults.action", "admin:admin", null);
		long layout = Confluence.getPage("themepressdefault", ".bravelix.layout.Community").getId();
		assertTrue(get(NS + "loaddesigner.action?key=DOC", "bob:bob").body().contains(".bravelix.layout.Community"));
		// a category that DOC lacks hides the page there
		send("POST", NS + "addarchitectpagevisibility.action?pageId=" + layout + "&category=marketing", "admin:admin", null);
		String designer = get(NS + "loaddesigner.action?key=DOC", "bob:bob").body();
		assertFalse(designer.contains(".bravelix.layout.Community"));
		assertTrue(designer.contains(".bravelix.menu.Demo"));
		// The category is removed again so that only the restriction below hides the layout.
		send("POST", NS + "removearchitectpagevisibility.action?pageId=" + layout + "&category=marketing", "admin:admin", null);
		// restricted page designs that list no layout: only administrators are offered it
		send("POST", NS + "saverestrictpagedesigns.action", "admin:admin", "key=DOC&restrictPages=on");
		assertFalse(get(NS + "loaddesigner.action?key=DOC", "bob:bob").body().contains(".bravelix.layout.Community"));
		assertTrue(get(NS + "loaddesigner.action?key=DOC", "admin:admin").body().contains(".bravelix.layout.Community"));
	}
}
