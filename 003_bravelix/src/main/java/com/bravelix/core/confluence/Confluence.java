package com.bravelix.core.confluence;

import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.DarkFeatureManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.event.api.EventPublisher;

/**
 * The plug-in's one way into the host: static calls over the host's managers, which it finds by
 * their bean names.
 */
public class Confluence {

	protected static Object component(String beanName) {
		return ContainerManager.getComponent(beanName);
	}

	public static PageManager getPageManager() {
		return (PageManager) component("pageManager");
	}

	public static SpaceManager getSpaceManager() {
		return (SpaceManager) component("spaceManager");
	}

	public static I18NBean getI18NBean() {
		return (I18NBean) component("i18NBean");
	}

	public static EventPublisher getEventPublisher() {
		return (EventPublisher) component("eventPublisher");
	}

	// ===== pages, blog posts, versions, drafts, comments =====

	// ===== spaces =====

	// ===== users, groups, permissions =====

	// ===== labels =====

	// ===== attachments, images =====

	// ===== search =====

	// ===== rendering, storage format, macros, velocity =====

	// ===== request, URLs, cookies =====

	// ===== site, system, plug-ins, service accessors =====

	public static BootstrapManager getBootstrapManager() {
		return (BootstrapManager) component("bootstrapManager");
	}

	public static CacheManager getCacheManager() {
		return (CacheManager) component("cacheManager");
	}

	public static PluginAccessor getPluginAccessor() {
		return (PluginAccessor) component("pluginAccessor");
	}

	public static SettingsManager getSettingsManager() {
		return (SettingsManager) component("settingsManager");
	}

	public static ThemeManager getThemeManager() {
		return (ThemeManager) component("themeManager");
	}

	/** The site's home folder. */
	public static String getConfluenceHome() {
		return getBootstrapManager().getConfluenceHome();
	}

	/** The site's address, without a trailing slash. */
	public static String getBaseUrl() {
		return getSettingsManager().getGlobalSettings().getBaseUrl();
	}

	public static String getSiteTitle() {
		return getSettingsManager().getGlobalSettings().getSiteTitle();
	}

	/** The key of the space set as the site's home; null when none is set. */
	public static String getSiteHomeSpaceKey() {
		return getSettingsManager().getGlobalSettings().getSiteHomePage();
	}

	/** The home page of the site's home space; null when there is none. */
	public static AbstractPage getSiteHomePage() {
		Space space = getSpaceManager().getSpace(getSiteHomeSpaceKey());
		return space == null ? null : space.getHomePage();
	}

	/** The address of the site's home space, or of the site itself when none is set. */
	public static String getSiteHomeUrl() {
		Space space = getSpaceManager().getSpace(getSiteHomeSpaceKey());
		return getBaseUrl() + (space == null ? "/" : space.getUrlPath());
	}

	public static String getSiteThemeKey() {
		return getThemeManager().getGlobalThemeKey();
	}

	public static void setSiteThemeKey(String themeKey) {
		getThemeManager().setGlobalThemeKey(themeKey);
	}

	public static String getSpaceThemeKey(Space space) {
		return space == null ? null : getThemeManager().getSpaceThemeKey(space.getKey());
	}

	public static void setSpaceThemeKey(Space space, String themeKey) {
		if (space != null)
			getThemeManager().setSpaceThemeKey(space.getKey(), themeKey);
	}

	/** Whether the add-on with that plug-in key is installed and enabled. */
	public static boolean isAddOnEnabled(String pluginKey) {
		PluginAccessor accessor = getPluginAccessor();
		return accessor != null && accessor.isPluginEnabled(pluginKey);
	}

	/**
	 * Compares the host's version with a dotted version number part by part, numerically; a
	 * missing part counts as 0, so "6" means "6.0.0". A version that is not a number gives false.
	 */
	public static boolean isConfluenceVersionAtLeast(String version) {
		BootstrapManager bootstrapManager = getBootstrapManager();
		if (bootstrapManager == null || version == null)
			return false;
		try {
			String[] have = bootstrapManager.getVersion().split("\\.");
			String[] want = version.trim().split("\\.");
			for (int i = 0; i < Math.max(have.length, want.length); i++) {
				int h = i < have.length ? Integer.parseInt(have[i].replaceAll("\\D.*", "")) : 0;
				int w = i < want.length ? Integer.parseInt(want[i]) : 0;
				if (h != w)
					return h > w;
			}
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	/** False also while the host is not up. */
	public static boolean isDarkFeatureEnabled(String featureKey) {
		DarkFeatureManager darkFeatureManager = (DarkFeatureManager) component("darkFeatureManager");
		return darkFeatureManager != null && darkFeatureManager.isFeatureEnabled(featureKey);
	}

	/** Blocks until the host reports that its setup is complete. */
	public static void waitForConfluenceSetupComplete() {
		BootstrapManager bootstrapManager = getBootstrapManager();
		while (bootstrapManager == null || !bootstrapManager.isSetupComplete()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				return;
			}
			bootstrapManager = getBootstrapManager();
		}
	}

	// ===== i18n, time, locale =====

	/**
	 * A key with no text, or a host with no message bundles, gives the key itself.
	 */
	public static String getText(String key) {
		I18NBean i18n = getI18NBean();
		return i18n == null ? key : i18n.getText(key);
	}

	public static String getText(String key, Object[] args) {
		I18NBean i18n = getI18NBean();
		return i18n == null ? key : i18n.getText(key, args);
	}

	// ===== end =====
}
