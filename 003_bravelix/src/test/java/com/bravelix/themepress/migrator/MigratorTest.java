/*
 * Covers the migrator from access control through a full Zen move. It checks that a plain user is
 * denied and an anonymous one is sent to login, then lists what is left to migrate. It then
 * migrates layouts and pages that override masters, and synchronizes themes. The last test shows
 * that a failed action does not block the next one.
 */
package com.bravelix.themepress.migrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.bravelix.HostTest;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.model.PageWrapper;
import com.bravelix.themepress.settings.BravelixThemeSettings;

import org.junit.jupiter.api.Test;

class MigratorTest extends HostTest {

	private static final String MIGRATOR = "/plugins/bravelix/migrator/";

	@Test
	void onlySiteAdministratorsUseTheMigrator() throws Exception {
		// A plain user gets the denial text in the body. An anonymous user is redirected to the
		// login page instead.
		String denied = "You do not have permission to do this.";
		assertTrue(get(MIGRATOR + "migratorlauncher.action", "bob:bob").body().contains(denied));
		assertTrue(get(MIGRATOR + "migratezenlayouts.action", null).headers().firstValue("Location").orElse("").startsWith("/login.action"));
		String launcherPage = get(MIGRATOR + "migratorlauncher.action", "admin:admin").body();
		assertFalse(launcherPage.contains(denied));
		// The launcher lists each old macro with its replacement and links to the action that
		// migrates it.
		assertTrue(launcherPage.contains("<td>zen-section</td><td>content-block</td>"));
		assertTrue(launcherPage.contains("<a href=\"migratezensections.action?macroKey=zen-section\">"));
		// The seed holds two uses of zen-section.
		assertTrue(get(MIGRATOR + "countmacro.action?macroKey=zen-section", "admin:admin").body().contains("\"count\":2"));
		String spaces = get(MIGRATOR + "viewzenspaces.action", "admin:admin").body();
		assertTrue(spaces.contains("<td>ZEN</td><td>acme</td>"));
		// Only Zen spaces are listed, so DOC must not appear.
		assertFalse(spaces.contains("<td>DOC</td>"));
	}

	@Test
	void aZenSpaceMovesToThemePressLayoutsPagesAndTheme() throws Exception {
		// The layout migration writes its layout page into themepressdefault, so that space's
		// permissions are set up first.
		setUpThemePress();
		assertTrue(get(MIGRATOR + "migratezenlayouts.action?scope=zen", "admin:admin").body().contains("\"ZEN\":\"Complete\""));
		// the master's top and side sections become a layer of three columns, sized from the Zen widths
		String body = Confluence.getPage("themepressdefault", ".bravelix.layout.Zen Site").getBodyAsString();
		assertTrue(body.contains("Welcome to the old site.") && body.contains("Left links") && body.contains("Right notes"));
		// The three column shares add up to 100.0.
		assertTrue(body.contains(">25.0%<") && body.contains(">58.3%<") && body.contains(">16.7%<"));
		assertTrue(body.contains(">1200px<") && !body.contains("zen-section"));

		// a page that was its own master gets a layout page named from its display settings
		assertTrue(get(MIGRATOR + "migratepagesoverridingmasters.action", "admin:admin").body().contains("\"ZEN\":\"Complete\""));
		Page tour = Confluence.getPage("ZEN", "Product Tour");
		// The layout page title is derived from the page's display settings.
		assertEquals(".bravelix.layout.1column.BTL.1000px", PageWrapper.get(tour).getLayoutPage().getTitle());
		assertTrue(tour.getBodyAsString().contains("The product in one page."));
		assertFalse(tour.getBodyAsString().contains("zen-section"));

		// the space's own master, menu and header (not its footer) override the ThemePress defaults
		assertTrue(get(MIGRATOR + "synchronizethemes.action", "admin:admin").body().contains("\"success\":true"));
		Space zen = Confluence.getSpace("ZEN");
		assertEquals("com.bravelix.themepress:theme-base", Confluence.getSpaceThemeKey(zen));
		// DOC keeps no theme key, which shows that synchronizing changed only the Zen space.
		assertEquals(null, Confluence.getSpaceThemeKey(Confluence.getSpace("DOC")));
		assertEquals(".bravelix.layout.Zen Site", BravelixThemeSettings.getLayoutPageTitle(zen));
		assertEquals(".bravelix.menu.Zen Site", BravelixThemeSettings.getMenuPageTitle(zen));
		// The footer is not taken from Zen, so ZEN keeps the default footer title.
		assertEquals(BravelixThemeSettings.getDefaultFooterTitle(), BravelixThemeSettings.getFooterPageTitle(zen));
	}

	@Test
	void aFailedMigrationLeavesTheMigratorFreeForTheNext() throws Exception {
		// a macro migration asked for without its macro key fails on the way
		get(MIGRATOR + "migratemacro.action", "admin:admin");
		// If this count succeeds right after the failed migration, the failure released the
		// migrator.
		assertTrue(get(MIGRATOR + "countmacro.action?macroKey=zen-section", "admin:admin").body().contains("\"success\":true"));
	}

	/** The seed's default space as ThemePress's setup leaves it: private, the administrator may do all in it. */
	private static void setUpThemePress() {
		AuthenticatedUserThreadLocal.set(Confluence.getConfluenceUser("admin"));
		Space space = Confluence.getSpace("themepressdefault");
		for (String permission : SpacePermission.GENERIC_SPACE_PERMISSIONS) {
			space.addPermission(SpacePermission.createUserSpacePermission(permission, space, Confluence.getConfluenceUser()));
		}
		// Resetting to null keeps the admin from staying the thread's user for later steps.
		AuthenticatedUserThreadLocal.set(null);
	}
}
