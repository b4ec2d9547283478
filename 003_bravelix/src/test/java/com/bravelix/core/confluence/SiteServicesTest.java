package com.bravelix.core.confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.event.events.plugin.PluginInstallEvent;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.Plugin;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.bravelix.core.listeners.BravelixEventListener;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SiteServicesTest {

	@TempDir
	Path home;

	@BeforeEach
	void startSite() {
		// Set before the reset so the fresh site takes this test's temporary folder as its home.
		System.setProperty("confluence.home", home.toString());
		host.Site.reset();
	}

	@Test
	void settingsBelongToTheirOwnContext() {
		Space docs = new Space("DOCS");
		Space team = new Space("TEAM");
		BravelixDataStore.setString(docs, "com.bravelix.space.theme", "Dark");
		assertEquals("Dark", BravelixDataStore.getString(docs, "com.bravelix.space.theme"));
		// A setting can be read through the space object or its key.
		assertEquals("Dark", BravelixDataStore.getString("DOCS", "com.bravelix.space.theme"));
		assertNull(BravelixDataStore.getString(team, "com.bravelix.space.theme"));
		// An empty key names the site context, which holds no space setting.
		assertNull(BravelixDataStore.getString("", "com.bravelix.space.theme"));
		assertEquals("Plain", BravelixDataStore.getString(team, "com.bravelix.space.theme", "Plain"));

		// Writing with an empty key stores a site setting, read back through a null space and not
		// visible from a space.
		BravelixDataStore.setString("", "com.bravelix.site.theme", "Light");
		assertEquals("Light", BravelixDataStore.getString((Space) null, "com.bravelix.site.theme"));
		assertNull(BravelixDataStore.getString(docs, "com.bravelix.site.theme"));

		BravelixDataStore.setBoolean(docs, "restrict", true);
		assertTrue(BravelixDataStore.getBoolean(docs, "restrict"));
		assertFalse(BravelixDataStore.getBoolean(team, "restrict"));
		// This order is both insertion and alphabetical order, so either ordering of the listing
		// would pass.
		assertEquals(List.of("com.bravelix.space.theme", "restrict"),
				new ArrayList<>(BravelixDataStore.getDataStoreContents(docs).keySet()));
		BravelixDataStore.removeSetting(docs, "restrict");
		assertFalse(BravelixDataStore.getBoolean(docs, "restrict"));

		// A short key wrapped in dots is expanded into the space override key, while a full key
		// passes through unchanged.
		assertEquals("com.bravelix.space.override.banner", BravelixDataStoreKeys.overrideDefaultKeyFor(".bravelix.banner."));
		assertEquals("com.bravelix.space.override.menu",
				BravelixDataStoreKeys.overrideDefaultKeyFor("com.bravelix.space.override.menu"));
	}

	@Test
	void theHostHoldsNoLicence() throws Exception {
		// The host's licence storage holds no licence and refuses the key given here, so every
		// check is false.
		ThirdPartyPluginLicenseStorageManager storage = host.Site.component("thirdPartyPluginLicenseStorageManager");
		assertFalse(MarketplaceLicense.hasLicense(storage));
		assertFalse(MarketplaceLicense.setLicenseKey(storage, "AAAB-any-key"));
		assertFalse(MarketplaceLicense.isValidLicense(storage));
		assertFalse(storage.getRawLicense().iterator().hasNext());
	}

	/**
	 * Collects the keys of installed plugins from events delivered to the annotated method, after
	 * the base constructor is handed the event publisher.
	 */
	public static class InstallCounter extends BravelixEventListener {
		final List<String> installed = new ArrayList<>();

		InstallCounter() {
			super(Confluence.getEventPublisher());
		}

		@EventListener
		public void pluginInstallEvent(PluginInstallEvent event) {
			installed.add(event.getPluginKey());
		}
	}

	@Test
	void listenersHearEventsUntilDestroyed() throws Exception {
		// Creating the listener is enough for it to hear events; no separate register call is
		// made.
		InstallCounter listener = new InstallCounter();
		Confluence.getPluginAccessor().installPlugin(new Plugin("com.example.one", "One", null));
		assertEquals(List.of("com.example.one"), listener.installed);
		assertTrue(Confluence.isAddOnEnabled("com.example.one"));
		assertFalse(Confluence.isAddOnEnabled("com.example.two"));

		// After destroy the second install must leave the list unchanged.
		listener.destroy();
		Confluence.getPluginAccessor().installPlugin(new Plugin("com.example.two", "Two", null));
		assertEquals(List.of("com.example.one"), listener.installed);
	}

	@Test
	void siteSettingsThemesAndVersion() {
		Space docs = new Space("DOCS");
		Confluence.getSpaceManager().saveSpace(docs);
		// With the site home page set to DOCS, the home URL is the base URL plus /display/ and the
		// key.
		Confluence.getSettingsManager().getGlobalSettings().setSiteHomePage("DOCS");
		assertEquals("http://localhost:8090/display/DOCS", Confluence.getSiteHomeUrl());

		Confluence.setSpaceThemeKey(docs, "com.bravelix.themepress:theme-base");
		assertEquals("com.bravelix.themepress:theme-base", Confluence.getSpaceThemeKey(docs));
		assertNull(Confluence.getSpaceThemeKey(new Space("TEAM")));
		assertNull(Confluence.getSiteThemeKey());

		// The four checks place the host version at or above 10.0 but below 10.0.1, with 7 met and
		// 11 not.
		assertTrue(Confluence.isConfluenceVersionAtLeast("7"));
		assertTrue(Confluence.isConfluenceVersionAtLeast("10.0"));
		assertFalse(Confluence.isConfluenceVersionAtLeast("10.0.1"));
		assertFalse(Confluence.isConfluenceVersionAtLeast("11"));
	}

	@Test
	void mailIsWrittenToTheMailFolder() throws Exception {
		Email email = new Email();
		email.setTo("ann@example.com");
		email.setSubject("Welcome");
		email.setBody("<p>Hello</p>");
		// Sending fails while a sender address is required and none is set; dropping that
		// requirement lets the same email go out.
		assertThrows(Exception.class, email::send);
		email.setFromRequired(false);
		email.setHtml(true);
		email.send();
		// The mail is written as a single file in the mail folder under the home, with headers
		// first and the body at the end.
		File[] sent = new File(Confluence.getConfluenceHome(), "mail").listFiles();
		assertEquals(1, sent.length);
		String text = Files.readString(sent[0].toPath());
		assertTrue(text.contains("To: ann@example.com") && text.contains("Subject: Welcome")
				&& text.contains("text/html") && text.endsWith("<p>Hello</p>"));
	}
}
