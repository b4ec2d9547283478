package com.bravelix.themepress;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Page;
import com.bravelix.HostTest;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.cache.InstantPageCache;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The theme's page layout (decorators/main.vmd) on a site put on the theme, as the page designer sets it. */
class ThemedLayoutTest extends HostTest {

	/**
	 * Runs once for the class, so every test sees the themed site. Defaults must exist before the
	 * site theme.
	 */
	@BeforeAll
	static void themeTheSite() throws Exception {
		post("/plugins/bravelix/themepress/adminsetupdefaults.action");
		post("/plugins/bravelix/themepress/adminsetupsitetheme.action");
	}

	@Test
	void theLayoutFollowsThePageDesignSettings() throws Exception {
		String page = get("/display/DOC/Configuration", "bob:bob").body();
		assertTrue(page.contains("<div id=\"breadcrumbs\">") && page.contains("<h1 id=\"title-text\">Configuration</h1>"), page);
		// a page with no layers gets the fake layer round its body
		assertTrue(page.contains("<div id=\"main-content\" class=\"wiki-content\"><div class=\"bravelix-layer\" id=\"0\""), page);
		// the theme's script bundle is linked and served
		Matcher script = Pattern.compile("<script src=\"(/plugins/servlet/themepress/jsbundle/[^\"]+)\"").matcher(page);
		assertTrue(script.find(), page);
		assertTrue(get(script.group(1), "bob:bob").body().contains("vanilla.js start"));
		// the layout page hides breadcrumbs and title and adds no fake layer; the menu page is multi-level, not converted for phones
		long layout = Confluence.getPage("themepressdefault", ".bravelix.layout.Community").getId();
		long menu = Confluence.getPage("themepressdefault", ".bravelix.menu.Demo").getId();
		post("/plugins/bravelix/themepress/editlayout.action?bravelixBreadcrumbsDisplay=hide&bravelixPageTitleDisplay=hide&pageId=" + layout);
		post("/plugins/bravelix/themepress/setdonotaddfakelayer.action?bravelixDoNotAddFakeLayer=true&pageId=" + layout);
		post("/plugins/bravelix/themepress/setmultilevelmenu.action?bravelixMultiLevelMenu=true&pageId=" + menu);
		post("/plugins/bravelix/themepress/setconvertmenuformobile.action?bravelixDoNotConvertForMobile=true&pageId=" + menu);
		page = get("/display/DOC/Configuration", "bob:bob").body();
		assertFalse(page.contains("id=\"breadcrumbs\"") || page.contains("id=\"title-text\""), page);
		// Without the fake layer, the body content starts right inside main-content.
		assertTrue(page.contains("<div id=\"main-content\" class=\"wiki-content\"><p>Settings"), page);
		assertTrue(page.contains("class=\"theme-press-menu multi-level-menu do-not-convert-for-mobile\""), page);
	}

	@Test
	void aPageInTheInstantPageCacheShowsEachReaderTheirOwnName() throws Exception {
		String path = "/display/DOC/Getting+Started";
		Page page = Confluence.getPage("DOC", "Getting Started");
		// Turns on the instant page cache for this one page.
		post("/plugins/bravelix/themepress/setinstantpagecache.action?bravelixCacheRenderedPage=true&pageId=" + page.getId());
		// The first reader, admin, fills the cache.
		assertTrue(get(path, "admin:admin").body().contains("<div id=\"header-user\">Ada Admin</div>"));
		// the cache holds the page with the per-user placeholders, not the first reader's name
		String cached = InstantPageCache.get(page, Locale.getDefault(), false, false);
		assertTrue(cached.contains("<common-header-placeholder>") && !cached.contains("Ada Admin"), cached);
		String bob = get(path, "bob:bob").body();
		// bob gets his own full name and user name from the cached page.
		assertTrue(bob.contains("<div id=\"header-user\">Bob Plain</div>") && bob.contains("content=\"bob\">"), bob);
		assertFalse(bob.contains("Ada Admin") || bob.contains("placeholder>"), bob);
		// No credentials means an anonymous request.
		assertTrue(get(path, null).body().contains("<meta name='anonymous-user' content='true' />"));
	}

	private static void post(String path) throws Exception {
		// Any status below 400 passes, so redirects count as success.
		assertTrue(send("POST", path, "admin:admin", null).statusCode() < 400, path);
	}
}
