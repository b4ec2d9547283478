/*
 * Tests ThemePress page navigation and licence checks against the host.Site test host, which is
 * reset before each test and given a space with key DOC. The first test builds a small page tree
 * under the space's home page and checks the depth-first order of next and previous pages, the
 * distance between pages and a page's numbered title. The second checks that with no licence
 * stored, each licence check answers false, even for a null manager.
 */
package com.bravelix.themepress.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.bravelix.core.confluence.Confluence;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ThemePressTest {

	/**
	 * Set again by freshSite before each test; the tree test creates its pages in this space.
	 */
	Space space;

	@BeforeEach
	void freshSite() {
		host.Site.reset();
		space = Confluence.createSpace("DOC", "Docs", "About docs", false);
	}

	@Test
	void nextAndPreviousWalkThePageTreeDepthFirst() {
		Page home = Confluence.getSpaceHomePage("DOC");
		Page guide = Confluence.createPage(space, "Guide", "", false, home);
		Page setup = Confluence.createPage(space, "Setup", "", false, guide);
		Page about = Confluence.createPage(space, "About", "", false, home);
		Page faq = Confluence.createPage(space, "FAQ", "", false, null);

		// home, About, Guide, Setup (children by title), then the other top-level page
		assertSame(about, ThemePress.getNextPage(home));
		assertSame(guide, ThemePress.getNextPage(about));
		assertSame(setup, ThemePress.getNextPage(guide));
		assertSame(faq, ThemePress.getNextPage(setup));
		assertNull(ThemePress.getNextPage(faq));
		// FAQ's previous page is Setup, the last page of the subtree before it, not home.
		assertSame(setup, ThemePress.getPreviousPage(faq));
		assertSame(about, ThemePress.getPreviousPage(guide));
		assertNull(ThemePress.getPreviousPage(home));
		// Setup lies two levels below home, through Guide.
		assertEquals(2, ThemePress.distanceBetween(home, setup));
		// Gives -1 here, where About is not an ancestor of Setup.
		assertEquals(-1, ThemePress.distanceBetween(about, setup));
		// About sorts first and Guide second among home's children, and Setup is Guide's first
		// child, so its number is 2.1.
		assertEquals("2.1 Setup", ThemePress.pageTitleWithDocumentIdentifier(setup));
	}

	@Test
	void withoutALicenceFromTheHostThePlugInIsNeitherLicensedNorInEvaluation() {
		PluginLicenseManager licences = host.Site.component("pluginLicenseManager");
		ThirdPartyPluginLicenseStorageManager storage = host.Site.component("thirdPartyPluginLicenseStorageManager");
		assertFalse(ThemePress.isLicensed(licences));
		assertFalse(ThemePress.isEvaluationLicense(licences));
		assertFalse(ThemePress.isLicensed(storage));
		assertFalse(ThemePress.isEvaluationLicense(storage));
		// A null manager gives false rather than an exception.
		assertFalse(ThemePress.isLicensed((PluginLicenseManager) null));
	}
}
