/*
 * Runs migrator actions against the Zen space and then reads the stored results, either from page
 * bodies or from theme settings. The order within each test matters: a page must exist before its
 * macros are migrated, and layouts are migrated before themes are synchronized.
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
import com.bravelix.themepress.settings.BravelixThemeSettings;

import org.junit.jupiter.api.Test;

/** What the migrator leaves on the Zen space's pages and settings. */
class MigratedPagesTest extends HostTest {

	private static final String MIGRATOR = "/plugins/bravelix/migrator/";

	@Test
	void aPageWithoutTabsKeepsWhatLiesOutsideItsSections() throws Exception {
		// Migrating the zen sections removes the section macros. It must keep both the text that
		// lay outside them and other macros such as space-name.
		assertTrue(get(MIGRATOR + "migratezensections.action", "admin:admin").body().contains("\"success\":true"));
		String home = Confluence.getPage("ZEN", "Zen Home").getBodyAsString();
		assertTrue(home.contains("Old pages kept their text in sections.") && home.contains("ac:name=\"space-name\""), home);
		assertFalse(home.contains("zen-section"), home);
	}

	@Test
	void migratedMacrosAreOnesThePlugInRegisters() throws Exception {
		// The page holds two old macros. body-class takes its class from the positional parameter
		// "0".
		Page old = Confluence.createPage(Confluence.getSpace("ZEN"), "Old Macros",
				"<ac:structured-macro ac:name=\"page-turners\"/><ac:structured-macro ac:name=\"body-class\">"
						+ "<ac:parameter ac:name=\"0\">wide</ac:parameter></ac:structured-macro>",
				false, null);
		// The per-macro page for body-class offers a form that posts to the body-class specific
		// action.
		assertTrue(get(MIGRATOR + "migratemacros.action?macroKey=body-class", "admin:admin").body()
				.contains("<form action=\"migratemacrobodyclass.action\""));
		assertTrue(get(MIGRATOR + "migratesimplespacelist.action", "admin:admin").body().contains("\"macro\":\"simple-space-list\""));
		// After every macro is migrated, the rendered page shows the page turner and a script that
		// adds the class wide.
		assertTrue(get(MIGRATOR + "migrateallmacros.action", "admin:admin").body().contains("\"success\":true"));
		String view = get("/pages/viewpage.action?pageId=" + old.getId(), "admin:admin").body();
		assertTrue(view.contains("<div class=\"page-turner\">") && view.contains("classList.add(\"wide\")"), view);
	}

	@Test
	void aZenOnlySynchronizationSetsTheMigratedMenuAndHeader() throws Exception {
		// Permissions on themepressdefault are granted while the admin is the thread's
		// authenticated user.
		AuthenticatedUserThreadLocal.set(Confluence.getConfluenceUser("admin"));
		Space defaults = Confluence.getSpace("themepressdefault");
		for (String permission : SpacePermission.GENERIC_SPACE_PERMISSIONS) {
			defaults.addPermission(SpacePermission.createUserSpacePermission(permission, defaults, Confluence.getConfluenceUser()));
		}
		// Resetting to null keeps later work on this thread from running as the admin.
		AuthenticatedUserThreadLocal.set(null);
		// scope=zen limits the layout migration to Zen spaces. Synchronizing afterwards then sets
		// ZEN's theme together with its menu and header pages.
		assertTrue(get(MIGRATOR + "migratezenlayouts.action?scope=zen", "admin:admin").body().contains("\"ZEN\":\"Complete\""));
		assertTrue(get(MIGRATOR + "synchronizethemes.action?scope=zen", "admin:admin").body().contains("\"success\":true"));
		Space zen = Confluence.getSpace("ZEN");
		assertEquals("com.bravelix.themepress:theme-base", Confluence.getSpaceThemeKey(zen));
		assertEquals(".bravelix.menu.Zen Site", BravelixThemeSettings.getMenuPageTitle(zen));
		assertEquals(".bravelix.header.Zen Site", BravelixThemeSettings.getHeaderPageTitle(zen));
	}
}
