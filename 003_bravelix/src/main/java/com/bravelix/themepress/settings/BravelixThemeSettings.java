package com.bravelix.themepress.settings;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.importexport.ImportedObjectPostProcessor;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.spring.container.ContainerManager;
import com.bravelix.core.confluence.BravelixDataStore;
import com.bravelix.core.confluence.BravelixVelocityContext;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.BravelixDeveloperSettingsListener;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.model.BravelixPageElementDefaults;
import com.bravelix.themepress.model.BrowserTweakerCache;
import com.bravelix.themepress.model.PageWrapper;
import com.bravelix.themepress.model.SpaceExporter;
import com.bravelix.themepress.model.SpaceWrapper;
import com.bravelix.themepress.model.StorableArchitecturePageReference;
import com.bravelix.themepress.module.ThemePressModuleDescriptor;
import com.bravelix.themepress.module.ThemePressPluginModulePanel;
import com.bravelix.themepress.util.ThemePress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

public class BravelixThemeSettings implements Cloneable {
	public final static String THEME_PRESS_BUILT_IN_FILE = "Bravelix Theme Press";
	public final static String THIRD_PARTY_THEME_PRESS_PLUGIN_FILE = "Third-Party Theme Press Plugin";
	public final static String THEME_CUSTOM_CODE_FILE = "Theme Custom Code";

	/** Always make sure velocity is included first in the list of CSS files */
	public final static String VELOCITY_EXTRAS_FOR_CSS = "velocity";

	public final static String SPACE_LOGO_TARGET_KEY = "com.bravelix.space.logo.target";
	public final static String SPACE_LOGO_HORIZONTAL_MARGIN = "com.bravelix.space.logo.horizontal.margin";
	public final static String SPACE_LOGO_VERTICAL_MARGIN = "com.bravelix.space.logo.vertical.margin";
	public final static String SPACE_LOGO_HORIZONTAL_POSITION = "com.bravelix.space.logo.horizontal.position";
	public final static String SPACE_LOGO_VERTICAL_POSITION = "com.bravelix.space.logo.vertical.position";
	public final static String SPACE_LOGO_HEIGHT = "com.bravelix.space.logo.height";
	public final static String SPACE_LOGO_WIDTH = "com.bravelix.space.logo.width";
	public final static String SPACE_LOGO_FROM_THEME_KEY = "com.bravelix.space.logo.from.theme";
	public final static String SPACE_LAYOUT_SPACE_KEY = "com.bravelix.space.layout.space";
	public final static String SPACE_BLOG_LAYOUT_SPACE_KEY = "com.bravelix.space.blog.layout.space";
	public final static String SPACE_MENU_SPACE_KEY = "com.bravelix.space.menu.space";
	public final static String SPACE_HEADER_SPACE_KEY = "com.bravelix.space.header.space";
	public final static String SPACE_FOOTER_SPACE_KEY = "com.bravelix.space.footer.space";
	public final static String SPACE_BANNER_SPACE_KEY = "com.bravelix.space.banner.space";
	public final static String SPACE_QUICK_SEARCH_SPACE_ONLY_KEY = "com.bravelix.space.quick.search.space.only";
	public final static String SPACE_DRAFTS_DISABLED_KEY = "com.bravelix.space.drafts.disabled";
	public final static String SPACE_DRAFT_SHARING_ENABLED_KEY = "com.bravelix.space.draft.sharing.enabled";
	public final static String SPACE_DRAFT_SHARING_USERNAME_KEY = "com.bravelix.space.draft.sharing.username";

	protected final static String KEY_DELIMITER = "~~~";

	public final static List<String> DEFAULT_ARCHITECT_PAGE_NAMES = Arrays.asList(".bravelix.header.Empty",
			".bravelix.footer.Splash Demo", ".bravelix.footer.Vanilla Demo", ".bravelix.banner.Empty",
			".bravelix.banner.Maintenance", ".bravelix.layout.Landing Page", ".bravelix.layout.Announcement",
			".bravelix.layout.Documentation", ".bravelix.layout.Community", ".bravelix.layout.Basic Confluence");
	protected static Map<String, String> backwardCompatibilityThemeDefaults;

	public final static String ANONYMOUS = "anonymous";
	public final static String DOMAIN_THEME_OVERRIDES_FILENAME = "domain-theme.properties";
	public final static String JAVASCRIPT_I18N_FILENAME = "javascriptI18N.properties";
	public final static String GENERATED_JAVASCRIPT_I18N_FILENAME = "i18n.js";
	public final static String EXPORT_ARCHITECT_PAGES_NAME = "theme-press-architect-pages";

	static {
		ExternalDevelopmentModeSettings.addListener(new BravelixDeveloperSettingsListener() {
			@Override
			public void externalDevelopmentModeSettingsChanged() {
				ThemePress.resetCaches();
			}
		});
	}

	public static void addArchitectSourceLabel(Page anArchitectSourcePage) {
		if (!ThemePress.isArchitectPage(anArchitectSourcePage))
			return;
		if (anArchitectSourcePage.getDisplayTitle().startsWith(".bravelix.menu"))
			Confluence.addLabel("theme-press-menu", anArchitectSourcePage);
		if (anArchitectSourcePage.getDisplayTitle().startsWith(".bravelix.header"))
			Confluence.addLabel("theme-press-header", anArchitectSourcePage);
		if (anArchitectSourcePage.getDisplayTitle().startsWith(".bravelix.footer"))
			Confluence.addLabel("theme-press-footer", anArchitectSourcePage);
		if (anArchitectSourcePage.getDisplayTitle().startsWith(".bravelix.banner"))
			Confluence.addLabel("theme-press-banner", anArchitectSourcePage);
		if (anArchitectSourcePage.getDisplayTitle().startsWith(".bravelix.layout"))
			Confluence.addLabel("theme-press-layout", anArchitectSourcePage);
	}

	public static void clearSpaceArchitectSettings(Space aSpace) {
		setTheme(aSpace.getKey(), null);
		setLogoTargetSpace(aSpace, null);
		setBannerPage(aSpace, null);
		setHeaderPage(aSpace, null);
		setMenuPage(aSpace, null);
		setLayoutPage(aSpace, null);
		setBlogLayoutPage(aSpace, null);
		setFooterPage(aSpace, null);
		SpaceWrapper wrapper = SpaceWrapper.get(aSpace);
		wrapper.setOverrideDefaultBanner(false);
		wrapper.setOverrideDefaultHeader(false);
		wrapper.setOverrideDefaultMenu(false);
		wrapper.setOverrideDefaultLayout(false);
		wrapper.setOverrideDefaultFooter(false);

		// The current caches were built from these values, so clear them.
		ThemePress.resetCachesNonTheme();
		BravelixLog.log("Cleared all space architect settings for " + aSpace);
	}

	protected static String calculateArchitectDefaultPage(String oldDefaultTitle, String newDefaultTitle) {
		// Use the old default page if it exists.
		Page page = ThemePress.getArchitectPage(oldDefaultTitle);
		// Otherwise, find the new default page.
		if (page == null)
			page = ThemePress.getArchitectPage(newDefaultTitle);
		return (page == null ? null : page.getTitle());
	}

	protected static ImportedObjectPostProcessor createImportContextPostProcessor(final Date importStartTime) {
		return new ImportedObjectPostProcessor() {
			@Override
			public boolean process(Object obj) {
				if (!(obj instanceof ConfluenceEntityObject))
					return false;
				ConfluenceEntityObject entityObject = (ConfluenceEntityObject) obj;
				if (entityObject instanceof Page)
					entityObject.setLastModificationDate(new Date());
				else
					entityObject.setLastModificationDate(importStartTime);
				return true;
			}
		};
	}

	public static String cssBundle(String mediaType, String pageIdAsString, String spaceKey) throws ExecutionException {
		if (!BravelixString.isSet(spaceKey))
			spaceKey = Confluence.getSpaceKeyFromPage(pageIdAsString);
		String themeName = getThemeName(spaceKey);
		return cssBundle(mediaType, themeName);
	}

	public static String cssBundle(String mediaType, String themeName) throws ExecutionException {
		if (!ThemePlugin.isInstalled(themeName))
			themeName = getDefaultThemeName();
		String tweaker = BrowserTweakerCache.getTweaker(themeName);
		String cacheKey = ThemeCssCache.getBundleName(themeName, tweaker, mediaType);
		// Build the CSS cache (create if necessary) every time a CSS bundle is
		// requested.
		ThemeCssCacheAcccessor.getThemeCssCache().getCSS(cacheKey);
		return cacheKey;
	}

	public static String cssFilesForThemePressPlugins(String mediaType) {
		BravelixList fullNames = new BravelixList();
		for (ThemePressModuleDescriptor pluginModule : ThemePress.getThemePressPluginModules()) {
			String cssList = null;
			if ("all".equalsIgnoreCase(mediaType))
				cssList = pluginModule.getCssAllMediaFileList();
			else if ("edit".equalsIgnoreCase(mediaType))
				cssList = pluginModule.getCssEditFilesList();
			else if ("print".equalsIgnoreCase(mediaType))
				cssList = pluginModule.getCssPrintMediaFileList();
			if (!BravelixString.isSet(cssList))
				continue;
			for (String file : BravelixString.split(cssList))
				fullNames.add(pluginModule.getCssResourceLocation() + "/" + file);
		}
		return fullNames.join();
	}

	/**
	 * Gives every architect page of every space the label of its type, as
	 * addArchitectSourceLabel does for one page.
	 */
	public static void ensureSpacesHaveArchitectSources() {
		for (Space space : Confluence.getAllSpaces())
			for (Page page : Confluence.getPageManager().getPages(space, true))
				addArchitectSourceLabel(page);
	}

	public static List<ThemePressPluginModulePanel> getThemePressPluginModulePanels(String appKey) {
		List<ThemePressPluginModulePanel> panels = new ArrayList<ThemePressPluginModulePanel>();
		ThemePressModuleDescriptor pluginModule = ThemePress.getThemePressPluginModule(appKey);
		String keyList = pluginModule.getPanelKeyList();
		if (!BravelixString.isSet(keyList))
			return panels;
		Map<String, String> panelNames = pluginModule.getPanelNames();
		Map<String, String> panelTemplates = pluginModule.getPanelTemplates();
		Map<String, String> panelSelectors = pluginModule.getPanelSelectors();
		for (String key : BravelixString.split(keyList)) {
			ThemePressPluginModulePanel panel = new ThemePressPluginModulePanel();
			panel.setName(panelNames.get(key));
			panel.setTemplate(panelTemplates.get(key));
			panel.setTemplateLocation(pluginModule.getPanelsResourceLocation());
			panel.setSelector(panelSelectors.get(key));
			panels.add(panel);
		}
		return panels;
	}

	/**
	 * Falls back to the architect page named by the page type itself when the
	 * space's architect page does not exist.
	 */
	public static Page getArchitectPageForSpace(AbstractPage aPage, String anArchitectPageType) {
		if (aPage == null || !BravelixString.isSet(anArchitectPageType))
			return null;
		String architectPageName = getArchitectPageName(aPage, anArchitectPageType);
		Page architectPage = ThemePress.getArchitectPage(architectPageName);
		if (architectPage == null)
			architectPage = ThemePress.getArchitectPage(anArchitectPageType);
		return architectPage;
	}

	public static String getArchitectPageName(AbstractPage aPage, String anArchitectPageType) {
		if (aPage == null || !BravelixString.isSet(anArchitectPageType))
			return null;
		Space space = Confluence.getSpace(aPage);
		if (".bravelix.menu.".equals(anArchitectPageType))
			return getMenuPageTitle(space);
		if (".bravelix.header.".equals(anArchitectPageType))
			return getHeaderPageTitle(space);
		if (".bravelix.footer.".equals(anArchitectPageType))
			return getFooterPageTitle(space);
		if (".bravelix.banner.".equals(anArchitectPageType))
			return getBannerPageTitle(space);
		if (".bravelix.layout.".equals(anArchitectPageType) && Confluence.isBlog(aPage))
			return getBlogLayoutPageTitle(aPage, space);
		if (".bravelix.layout.".equals(anArchitectPageType))
			return getLayoutPageTitle(aPage, space);
		return null;
	}

	public static String getArchitectPageSetting(Space aSpace, String key, String overrideKey, String defaultTitle,
			AbstractPage forPage) {
		String data = BravelixDataStore.getString(aSpace, key);
		String override = BravelixDataStore.getString(aSpace, overrideKey);
		Page page = StorableArchitecturePageReference.convert(data);

		// If the stored page reference is out of date, update it.
		if (page != null) {
			if (!StorableArchitecturePageReference.dataMatches(data, page))
				setArchitectPageSetting(aSpace, key, page);
		}

		if (aSpace != null && !BravelixBoolean.booleanValue(override)) {
			String categorySetting = SpaceCategorySettings.getSpaceCategoryArchitectPage(aSpace, key, forPage);
			return BravelixString.isSet(categorySetting) ? categorySetting : defaultTitle;
		}

		if (page == null)
			return defaultTitle;
		return page.getTitle();
	}

	protected static Map<String, String> getBackwardCompatibilityThemeDefaults() {
		if (backwardCompatibilityThemeDefaults == null) {
			backwardCompatibilityThemeDefaults = new HashMap<String, String>();
			backwardCompatibilityThemeDefaults.put("bravelixHideBlogPostsMacroExcerptsMetadata", "on");
			backwardCompatibilityThemeDefaults.put("bravelixHideBlogPostsMacroExcerptsLabels", "on");
		}
		return backwardCompatibilityThemeDefaults;
	}

	public static String getBannerPageTitle(Space aSpace) {
		if (ThemePress.isDefaultSpace(aSpace))
			return getDefaultBannerTitle();
		return getArchitectPageSetting(aSpace, "com.bravelix.space.banner.page",
				"com.bravelix.space.override.banner", getDefaultBannerTitle(), null);
	}

	public static String getBannerSpace(Space aSpace) {
		return BravelixDataStore.getString(aSpace, SPACE_BANNER_SPACE_KEY);
	}

	public static String getBlogLayoutSpace(Space aSpace) {
		return BravelixDataStore.getString(aSpace, SPACE_BLOG_LAYOUT_SPACE_KEY);
	}

	public static String getBlogLayoutPageTitle(AbstractPage aPage, Space aSpace) {
		String title = getArchitectPageSetting(aSpace, "com.bravelix.space.blog.layout.page",
				"com.bravelix.space.override.layout", null, aPage);
		if (!BravelixString.isSet(title)) {
			Page page = ThemePress.getArchitectPage(".bravelix.layout.Community");
			if (page != null)
				title = ".bravelix.layout.Community";
		}
		return BravelixString.isSet(title) ? title
				: getArchitectPageSetting(aSpace, "com.bravelix.space.layout.page", "com.bravelix.space.override.layout",
						".bravelix.layout.Community", aPage);
	}

	/*
	 * Lazily created id that is part of every cache key, so browsers fetch
	 * fresh resources when it changes: the tweaker of the site's default
	 * theme, which the caches reset renews.
	 */
	public static String getBrowserCacheTweaker() {
		String themeName = getDefaultThemeName();
		return BrowserTweakerCache.getTweaker(themeName == null ? "" : themeName);
	}

	/**
	 * Returns null if one was not set
	 */
	public static String getConfiguredDefaultBannerTitle() {
		return getArchitectPageSetting(null, "com.bravelix.space.banner.page", "com.bravelix.space.override.banner",
				null, null);
	}

	/**
	 * Returns null if one was not set
	 */
	public static String getConfiguredDefaultFooterTitle() {
		return getArchitectPageSetting(null, "com.bravelix.space.footer.page", "com.bravelix.space.override.footer",
				null, null);
	}

	/**
	 * Returns null if one was not set
	 */
	public static String getConfiguredDefaultHeaderTitle() {
		return getArchitectPageSetting(null, "com.bravelix.space.header.page", "com.bravelix.space.override.header",
				null, null);
	}

	/**
	 * Returns null if one was not set
	 */
	public static String getConfiguredDefaultLayoutTitle() {
		return getArchitectPageSetting(null, "com.bravelix.space.layout.page", "com.bravelix.space.override.layout",
				null, null);
	}

	/**
	 * Returns null if one was not set
	 */
	public static String getConfiguredDefaultMenuTitle() {
		return getArchitectPageSetting(null, "com.bravelix.space.menu.page", "com.bravelix.space.override.menu",
				null, null);
	}

	/**
	 * Returns null if one was not set
	 */
	public static String getConfiguredDefaultThemeName() {
		return BravelixDataStore.getString("", "com.bravelix.site.theme");
	}

	/**
	 * The default velocity context plus the theme settings after substitution.
	 */
	protected static Map getCSSVelocityContext(ThemeProperties themeProperties) {
		Map context = BravelixVelocityContext.getDefaultVelocityContext();
		try {
			context.putAll(themeProperties.settingsAfterSubstitution());
		} catch (ExecutionException ex) {
			BravelixLog.logError(
					"Failed to add theme settings to velocity context when calculating theme css cache.", ex);
		}
		return context;
	}

	/**
	 * The user whose drafts are shared in the space, when draft sharing is
	 * enabled there.
	 */
	public static String getDraftSharingUsername(Space aSpace) {
		return BravelixDataStore.getString(aSpace, SPACE_DRAFT_SHARING_USERNAME_KEY);
	}

	public static String getDraftSharingUsername(String spaceKey) {
		return getDraftSharingUsername(Confluence.getSpace(spaceKey));
	}

	public static Page getDefaultBanner() {
		return ThemePress.getArchitectPage(getDefaultBannerTitle());
	}

	public static String getDefaultBannerTitle() {
		String title = getConfiguredDefaultBannerTitle();
		if (!BravelixString.isSet(title))
			title = calculateArchitectDefaultPage(".bravelix.banner", ".bravelix.banner.Empty");
		return title;
	}

	public static Page getDefaultBlogLayout() {
		return ThemePress.getArchitectPage(".bravelix.layout.Community");
	}

	public static Page getDefaultFooter() {
		return ThemePress.getArchitectPage(getDefaultFooterTitle());
	}

	public static String getDefaultFooterTitle() {
		String title = getConfiguredDefaultFooterTitle();
		if (!BravelixString.isSet(title))
			title = calculateArchitectDefaultPage(".bravelix.footer", ".bravelix.footer.Simple");
		return title;
	}

	public static Page getDefaultHeader() {
		return ThemePress.getArchitectPage(getDefaultHeaderTitle());
	}

	public static String getDefaultHeaderTitle() {
		String title = getConfiguredDefaultHeaderTitle();
		if (!BravelixString.isSet(title))
			title = calculateArchitectDefaultPage(".bravelix.header", ".bravelix.header.Empty");
		return title;
	}

	public static Page getDefaultLayout() {
		return ThemePress.getArchitectPage(getDefaultLayoutTitle());
	}

	public static String getDefaultLayoutTitle() {
		String title = getConfiguredDefaultLayoutTitle();
		if (!BravelixString.isSet(title))
			title = calculateArchitectDefaultPage(".bravelix.layout", ".bravelix.layout.Community");
		return title;
	}

	public static Page getDefaultMenu() {
		return ThemePress.getArchitectPage(getDefaultMenuTitle());
	}

	public static String getDefaultMenuTitle() {
		String title = getConfiguredDefaultMenuTitle();
		if (!BravelixString.isSet(title))
			title = calculateArchitectDefaultPage(".bravelix.menu", ".bravelix.menu.Demo");
		return title;
	}

	public static String getDefaultThemeName() {
		Confluence.waitForConfluenceSetupComplete();

		String themeName = getOverrideTheme();
		if (!BravelixString.isSet(themeName))
			themeName = getConfiguredDefaultThemeName();
		// Only return the name of an installed theme.
		if (!ThemePlugin.isInstalled(themeName))
			themeName = null;
		// First permitted theme
		if (themeName == null && ThemePlugin.getPermittedThemes().size() != 0)
			themeName = ThemePlugin.getPermittedThemes().get(0);
		// First available theme
		if (themeName == null && ThemePlugin.getAvailableThemes().size() != 0)
			themeName = ThemePlugin.getAvailableThemes().get(0);
		return themeName;
	}

	private static File getDemoArchitectPagesZip() throws Exception {
		return getTempFileFromAppResource(DEMO_ARCHITECT_PAGES_ZIP_FILE_LOCATION);
	}

	private static File getDemoSpaceZip(String spaceKey) throws Exception {
		return getTempFileFromAppResource(DEMO_SPACE_ZIP_FILE_LOCATION + spaceKey + ".zip");
	}

	/**
	 * Copies a resource bundled with the app into a new temporary file.
	 */
	private static File getTempFileFromAppResource(String resourceName) throws Exception {
		InputStream inputStream = BravelixThemeSettings.class.getClassLoader().getResourceAsStream(resourceName);
		if (inputStream == null)
			throw new Exception("Could not find " + resourceName + " in the app resources.");
		File file = File.createTempFile("tempfile", ".zip");
		try (inputStream; OutputStream out = new FileOutputStream(file)) {
			byte[] bytes = new byte[1024];
			int read;
			while ((read = inputStream.read(bytes)) != -1)
				out.write(bytes, 0, read);
		}
		return file;
	}

	protected static Properties getDomainThemeOverrides() {
		if (domainThemeOverrides == null) {
			File propertiesFile = BravelixFile.getBravelixFile(DOMAIN_THEME_OVERRIDES_FILENAME);
			domainThemeOverrides = BravelixFile.readProperties(propertiesFile);
		}
		return domainThemeOverrides;
	}

	public static String getFooterSpace(Space aSpace) {
		return BravelixDataStore.getString(aSpace, SPACE_FOOTER_SPACE_KEY);
	}

	public static String getFooterPageTitle(Space aSpace) {
		if (ThemePress.isDefaultSpace(aSpace))
			return getDefaultFooterTitle();
		return getArchitectPageSetting(aSpace, "com.bravelix.space.footer.page", "com.bravelix.space.override.footer",
				getDefaultFooterTitle(), null);
	}

	protected static Properties getGroupThemeOverrides() {
		if (groupThemeOverrides == null) {
			File propertiesFile = BravelixFile.getBravelixFile(GROUP_THEME_OVERRIDES_FILENAME);
			groupThemeOverrides = BravelixFile.readProperties(propertiesFile);
		}
		return groupThemeOverrides;
	}

	public static String getHeaderPageTitle(Space aSpace) {
		if (ThemePress.isDefaultSpace(aSpace))
			return getDefaultHeaderTitle();
		return getArchitectPageSetting(aSpace, "com.bravelix.space.header.page", "com.bravelix.space.override.header",
				getDefaultHeaderTitle(), null);
	}

	public static String getHeaderSpace(Space aSpace) {
		return BravelixDataStore.getString(aSpace, SPACE_HEADER_SPACE_KEY);
	}

	public static String getLayoutPageTitle(AbstractPage aPage, Space aSpace) {
		if (ThemePress.isDefaultSpace(aSpace))
			return getDefaultLayoutTitle();
		return getArchitectPageSetting(aSpace, "com.bravelix.space.layout.page", "com.bravelix.space.override.layout",
				getDefaultLayoutTitle(), aPage);
	}

	/**
	 * The layout title for the space alone, with no specific page.
	 */
	public static String getLayoutPageTitle(Space aSpace) {
		return getLayoutPageTitle(null, aSpace);
	}

	public static String getLayoutSpace(Space aSpace) {
		return BravelixDataStore.getString(aSpace, SPACE_LAYOUT_SPACE_KEY);
	}

	public static String getLogoFromTheme(Space aSpace) {
		return BravelixDataStore.getString(aSpace, SPACE_LOGO_FROM_THEME_KEY);
	}

	public static String getLogoTargetSpace(Space aSpace) {
		if (aSpace == null)
			return null;
		String key = BravelixDataStore.getString(aSpace, SPACE_LOGO_TARGET_KEY);
		if (!BravelixString.isSet(key))
			key = SpaceCategorySettings.getSpaceCategoryLogoTargetSpaceKey(aSpace);
		return BravelixString.isSet(key) ? key : null;
	}

	public static String getLogoTargetSpace(String spaceKey) {
		return getLogoTargetSpace(Confluence.getSpace(spaceKey));
	}

	public static String getMenuSpace(Space aSpace) {
		return BravelixDataStore.getString(aSpace, SPACE_MENU_SPACE_KEY);
	}

	/**
	 * If the space has not set a menu, then return the default menu.
	 */
	public static String getMenuPageTitle(Space aSpace) {
		if (ThemePress.isDefaultSpace(aSpace))
			return getDefaultMenuTitle();
		String pageName = getArchitectPageSetting(aSpace, "com.bravelix.space.menu.page",
				"com.bravelix.space.override.menu", getDefaultMenuTitle(), null);
		return pageName;
	}

	/**
	 * List the default pages that do not exist.
	 */
	public static List<String> getMissingArchitectPageNames() {
		List<String> missing = new ArrayList<String>();
		for (String title : DEFAULT_ARCHITECT_PAGE_NAMES)
			if (ThemePress.getArchitectPage(title) == null)
				missing.add(title);
		return missing;
	}

	public static List<String> getMissingThemeNames() {
		List<String> installed = new ArrayList<String>();
		for (File themeFolder : ThemePlugin.getInstalledThemeFolders())
			installed.add(themeFolder.getName());
		List<String> missing = new ArrayList<String>();
		for (String theme : ThemePlugin.BUILT_IN_THEMES)
			if (!installed.contains(theme))
				missing.add(theme);
		return missing;
	}

	public static String getOverrideTheme() {
		return null;
	}

	public static String getQuickSearchSpaceOnly(Space aSpace) {
		return BravelixDataStore.getString(aSpace, SPACE_QUICK_SEARCH_SPACE_ONLY_KEY);
	}

	public static String getSpaceLogoHeight(Space aSpace) {
		return aSpace == null ? null : BravelixDataStore.getString(aSpace, SPACE_LOGO_HEIGHT);
	}

	public static String getSpaceLogoHeight(String spaceKey) {
		return getSpaceLogoHeight(Confluence.getSpace(spaceKey));
	}

	public static String getSpaceLogoHorizontalMargin(Space aSpace) {
		return aSpace == null ? null : BravelixDataStore.getString(aSpace, SPACE_LOGO_HORIZONTAL_MARGIN);
	}

	public static String getSpaceLogoHorizontalMargin(String spaceKey) {
		return getSpaceLogoHorizontalMargin(Confluence.getSpace(spaceKey));
	}

	public static String getSpaceLogoHorizontalPosition(Space aSpace) {
		return aSpace == null ? null : BravelixDataStore.getString(aSpace, SPACE_LOGO_HORIZONTAL_POSITION);
	}

	public static String getSpaceLogoHorizontalPosition(String spaceKey) {
		return getSpaceLogoHorizontalPosition(Confluence.getSpace(spaceKey));
	}

	public static String getSpaceLogoVerticalMargin(Space aSpace) {
		return aSpace == null ? null : BravelixDataStore.getString(aSpace, SPACE_LOGO_VERTICAL_MARGIN);
	}

	public static String getSpaceLogoVerticalMargin(String spaceKey) {
		return getSpaceLogoVerticalMargin(Confluence.getSpace(spaceKey));
	}

	public static String getSpaceLogoVerticalPosition(Space aSpace) {
		return aSpace == null ? null : BravelixDataStore.getString(aSpace, SPACE_LOGO_VERTICAL_POSITION);
	}

	public static String getSpaceLogoVerticalPosition(String spaceKey) {
		return getSpaceLogoVerticalPosition(Confluence.getSpace(spaceKey));
	}

	public static String getSpaceLogoWidth(Space aSpace) {
		return aSpace == null ? null : BravelixDataStore.getString(aSpace, SPACE_LOGO_WIDTH);
	}

	public static String getSpaceLogoWidth(String spaceKey) {
		return getSpaceLogoWidth(Confluence.getSpace(spaceKey));
	}

	public static String getThemeName(Space aSpace) {
		if (aSpace != null) {
			return SpaceWrapper.get(aSpace).getThemeName();
		}
		String overrideTheme = getOverrideTheme();
		if (BravelixString.isSet(overrideTheme)) {
			return overrideTheme;
		}
		return getDefaultThemeName();
	}

	public static String getThemeName(String spaceKey) {
		return getThemeName(Confluence.getSpace(spaceKey));
	}

	/**
	 * Provide a list of the available theme names.
	 * 
	 * @return the available theme names
	 */
	public static List<String> getThemeNames() {
		return ThemePlugin.getAvailableThemes();
	}

	public static ThemeProperties getThemeProperties(AbstractPage aPage) {
		return getThemeProperties(Confluence.getSpaceKey(aPage));
	}

	public static ThemeProperties getThemeProperties(AbstractPage aPage, String spaceKey) {
		return aPage == null ? getThemeProperties(spaceKey) : getThemeProperties(aPage);
	}

	public static ThemeProperties getThemeProperties(long pageId) {
		return getThemeProperties(Confluence.getPageOrBlogPost(pageId));
	}

	public static ThemeProperties getThemeProperties(String pageIdAsString, String spaceKey) {
		return getThemeProperties(Confluence.getPageOrBlogPost(pageIdAsString), spaceKey);
	}

	public static ThemeProperties getThemeProperties(Space aSpace) {
		Confluence.waitForConfluenceSetupComplete();
		String themeName = getThemeName(aSpace);
		return ThemeProperties.getThemeProperties(themeName);
	}

	public static ThemeProperties getThemeProperties(String spaceKey) {
		return getThemeProperties(Confluence.getSpace(spaceKey));
	}

	public static boolean isConfiguredDefaultTheme(String themeName) {
		return themeName != null && themeName.equals(getDefaultThemeName());
	}

	public static boolean isDraftSharingEnabled(Space aSpace) {
		return BravelixDataStore.getBoolean(aSpace, SPACE_DRAFT_SHARING_ENABLED_KEY);
	}

	public static boolean isDraftSharingEnabled(String spaceKey) {
		return isDraftSharingEnabled(Confluence.getSpace(spaceKey));
	}

	public static boolean isDraftsDisabled(String spaceKey) {
		return BravelixDataStore.getBoolean(Confluence.getSpace(spaceKey), SPACE_DRAFTS_DISABLED_KEY);
	}

	public static boolean isUsingTheme(String spaceKey, String themeName) {
		return (ThemePress.isThemePress(spaceKey) && BravelixString.isSet(themeName)
				&& themeName.equalsIgnoreCase(SpaceWrapper.get(spaceKey).getThemeName()));
	}

	public static String javaScriptBundle(String pageIdAsString, String spaceKey, boolean customCode,
			boolean skipDesignerSupport) throws ExecutionException {
		if (!BravelixString.isSet(spaceKey) && BravelixString.isSet(pageIdAsString))
			spaceKey = Confluence.getSpaceKeyFromPage(pageIdAsString);
		String themeName = getThemeName(spaceKey);
		return javaScriptBundle(themeName, customCode, skipDesignerSupport);
	}

	public static String javaScriptBundle(String themeName, boolean customCode, boolean skipDesignerSupport)
			throws ExecutionException {
		String tweaker = BrowserTweakerCache.getTweaker(themeName);
		String cacheKey = ThemeJavaScriptCache.getBundleName(themeName, tweaker, customCode, skipDesignerSupport);
		// Build the JavaScript cache (create if necessary).
		ThemeJavaScriptCacheAcccessor.getThemeJavaScriptCache().getJavaScript(cacheKey);
		return cacheKey;
	}

	public static String javascriptFilesForThemePressPlugins() {
		if (!ExternalDevelopmentMode.isDeveloperMode())
			return "";
		BravelixList fullNames = new BravelixList();
		for (ThemePressModuleDescriptor pluginModule : ThemePress.getThemePressPluginModules()) {
			String scriptList = pluginModule.getScriptsFileList();
			if (!BravelixString.isSet(scriptList))
				continue;
			for (String file : BravelixString.split(scriptList))
				fullNames.add(pluginModule.getScriptsResourceLocation() + "/" + file);
		}
		return fullNames.join();
	}

	public static Map<String, String> javascriptI18nPropertiesFiles() {
		Map<String, String> filenames = new HashMap<String, String>();
		filenames.put("ThemePress", "scripts/" + JAVASCRIPT_I18N_FILENAME);
		for (ThemePressModuleDescriptor pluginModule : ThemePress.getThemePressPluginModules()) {
			String root = pluginModule.getJavascriptRoot();
			if (root == null)
				continue;
			filenames.put(root, pluginModule.getScriptsResourceLocation() + "/" + JAVASCRIPT_I18N_FILENAME);
		}
		return filenames;
	}

	public static File getExternalDevelopmentFile(String pluginKey, String filename, String type, String extension) {
		return new File(getExternalDevelopmentFilePath(pluginKey, filename, type, extension));
	}

	public static String getExternalDevelopmentFilePath(String pluginKey, String filename, String type, String extension) {
		String location = ExternalDevelopmentModeSettings.getResourceLocation(pluginKey, type);
		String addExtension = (BravelixString.isSet(extension) ? "." + extension : "");
		return location + "/" + filename + addExtension;
	}

	protected static void readCssFile(StringBuilder buffer, String themeName, final Map velocityContext,
			String source, String filename) {
		String type = "css";
		String extension = "css";
		String contents = null;
		try {
			// Built-in Theme Press files
			if (THEME_PRESS_BUILT_IN_FILE.equals(source)) {
				if (ExternalDevelopmentMode.isDeveloperMode()) {
					String filePath = getExternalDevelopmentFilePath(ThemePress.PLUGIN_KEY, filename, type, extension);
					if (!new File(filePath).exists())
						throw new Exception("File not found: " + filePath);
					contents = BravelixFile.readFileUTF8(filePath);
				} else {
					String filePath = ThemeResourceServlet.getServerFileLocation(type + "/" + filename + "." + extension);
					contents = BravelixFile
							.readInputStreamUTF8(ClassLoaderUtils.getResourceAsStream(filePath, BravelixThemeSettings.class));
				}
			} else if (THEME_CUSTOM_CODE_FILE.equals(source)) {
				File themeFile = ThemePlugin.getThemeResourceFile(themeName, type + "/" + filename + "." + extension);
				if (!themeFile.exists())
					throw new Exception("File not found: " + themeFile.getAbsolutePath());
				contents = BravelixFile.readFileUTF8(themeFile);
			} else if (ExternalDevelopmentMode.isDeveloperMode()) {
				String filePath = getExternalDevelopmentFilePath(source, filename, type, extension);
				contents = BravelixFile.readFileUTF8(filePath);
			} else {
				contents = BravelixFile.readInputStreamUTF8(
						Confluence.getPluginAccessor().getDynamicResourceAsStream(filename + "." + extension));
			}
		} catch (Exception ex) {
			if (ExternalDevelopmentModeSettings.cachesEnabled())
				BravelixLog.logWarning("Failed to read CSS file in " + source + ": " + filename);
			return;
		}
		buffer.append("\n\n/********************\n " + filename + ".css \n********************/\n\n");
		buffer.append(Confluence.renderSafeVelocityTemplate(contents, velocityContext));
		buffer.append("\n\n");
	}

	protected static void readCssFiles(StringBuilder buffer, String cssList, String themeName, Map velocityContext,
			String source) {
		// Built-in velocity extras always come first
		for (String filename : BravelixString.split(VELOCITY_EXTRAS_FOR_CSS))
			readCssFile(buffer, themeName, velocityContext, THEME_PRESS_BUILT_IN_FILE, filename);
		// Then the requested files
		for (String filename : BravelixString.split(cssList))
			readCssFile(buffer, themeName, velocityContext, source, filename);
	}

	protected static void readJavascriptFile(StringBuilder buffer, String themeName, String source, String filename) {
		String type = "scripts";
		String extension = "js";
		String contents = null;
		try {
			if (THEME_PRESS_BUILT_IN_FILE.equals(source)) {
				if (ExternalDevelopmentMode.isDeveloperMode()) {
					String filePath = getExternalDevelopmentFilePath(ThemePress.PLUGIN_KEY, filename, type, extension);
					if (!new File(filePath).exists())
						throw new Exception("File not found: " + filePath);
					contents = BravelixFile.readFileUTF8(filePath);
				} else {
					String filePath = ThemeResourceServlet.getServerFileLocation(type + "/" + filename + "." + extension);
					InputStream inputStream = ClassLoaderUtils.getResourceAsStream(filePath,
							BravelixThemeSettings.class);
					contents = BravelixFile.readInputStreamUTF8(inputStream);
				}
			} else if (THEME_CUSTOM_CODE_FILE.equals(source)) {
				File themeFile = ThemePlugin.getThemeResourceFile(themeName, type + "/" + filename + "." + extension);
				if (!themeFile.exists())
					throw new Exception("File not found: " + themeFile.getAbsolutePath());
				contents = BravelixFile.readFileUTF8(themeFile);
			} else if (ExternalDevelopmentMode.isDeveloperMode()) {
				String filePath = getExternalDevelopmentFilePath(source, filename, type, extension);
				contents = BravelixFile.readFileUTF8(filePath);
			} else {
				contents = BravelixFile.readInputStreamUTF8(
						Confluence.getPluginAccessor().getDynamicResourceAsStream(filename + "." + extension));
			}
		} catch (Exception ex) {
			BravelixLog.logError("Failed to read JavaScript file in " + source + ": " + filename);
			return;
		}
		buffer.append("\n\n// ******************** " + filename + ".js start\n\n");
		buffer.append(contents);
		buffer.append("\n\n// ******************** " + filename + ".js end\n\n");
	}

	protected static void readJavascriptFiles(StringBuilder buffer, String javascriptList, String themeName,
			String source) {
		for (String filename : BravelixString.split(javascriptList))
			readJavascriptFile(buffer, themeName, source, filename);
	}

	/**
	 * Resets the theme overrides read from files and all caches built from the
	 * theme settings.
	 */
	public static void resetCaches() {
		resetThemeOverridesCache();
		ThemePress.resetCaches();
	}

	public static void resetThemeOverridesCache() {
		domainThemeOverrides = null;
		groupThemeOverrides = null;
	}

	public static void setArchitectPageName(AbstractPage aPage, String anArchitectPageType, String selectedPageTitle)
			throws Exception {
		if (!ThemePress.architectPageExists(selectedPageTitle))
			throw new Exception(Confluence.getText("com.bravelix.architect.page.does.not.exist"));
		Space space = Confluence.getSpace(aPage);
		if (".bravelix.menu.".equals(anArchitectPageType))
			setMenuPage(space, selectedPageTitle);
		else if (".bravelix.header.".equals(anArchitectPageType))
			setHeaderPage(space, selectedPageTitle);
		else if (".bravelix.footer.".equals(anArchitectPageType))
			setFooterPage(space, selectedPageTitle);
		else if (".bravelix.banner.".equals(anArchitectPageType))
			setBannerPage(space, selectedPageTitle);
		else if (".bravelix.layout.".equals(anArchitectPageType) && Confluence.isBlog(aPage))
			setBlogLayoutPage(space, selectedPageTitle);
		else if (".bravelix.layout.".equals(anArchitectPageType))
			setLayoutPage(space, selectedPageTitle);
		PageWrapper.resetCache();
	}

	public static void setArchitectPageSetting(Space aSpace, String key, Page aPage) {
		BravelixLog.log("Updating architect page setting to " + StorableArchitecturePageReference.data(aPage) + " for "
				+ aSpace);
		BravelixDataStore.setString(aSpace, key, StorableArchitecturePageReference.data(aPage));
	}

	public static void setArchitectPageSetting(Space aSpace, String key, String pageTitle, String prefix) {
		if (pageTitle != null
				&& !prefix.startsWith(pageTitle)
				&& !(pageTitle.startsWith(".bravelix.frame") && prefix.startsWith(".bravelix.layout"))
				&& !pageTitle.startsWith(prefix))
			pageTitle = prefix + pageTitle;
		Page page = BravelixString.isSet(pageTitle) ? ThemePress.getArchitectPage(pageTitle) : null;
		setArchitectPageSetting(aSpace, key, page);
	}

	public static void setBannerPage(Space aSpace, String aPageName) {
		setArchitectPageSetting(aSpace, "com.bravelix.space.banner.page", aPageName, ".bravelix.banner.");
	}

	public static void setBannerSpace(Space aSpace, String spaceKey) {
		BravelixDataStore.setString(aSpace, SPACE_BANNER_SPACE_KEY, spaceKey);
	}

	public static void setBlogLayoutPage(Space aSpace, String aPageName) {
		setArchitectPageSetting(aSpace, "com.bravelix.space.blog.layout.page", aPageName, ".bravelix.layout.");
	}

	public static void setBlogLayoutSpace(Space aSpace, String spaceKey) {
		BravelixDataStore.setString(aSpace, SPACE_BLOG_LAYOUT_SPACE_KEY, spaceKey);
	}

	public static void setDefaultBanner(String aPageName) {
		setArchitectPageSetting(null, "com.bravelix.space.banner.page", aPageName, ".bravelix.banner.");
	}

	public static void setDefaultFooter(String aPageName) {
		setArchitectPageSetting(null, "com.bravelix.space.footer.page", aPageName, ".bravelix.footer.");
	}

	public static void setDefaultHeader(String aPageName) {
		setArchitectPageSetting(null, "com.bravelix.space.header.page", aPageName, ".bravelix.header.");
	}

	public static void setDefaultLayout(String aPageName) {
		setArchitectPageSetting(null, "com.bravelix.space.layout.page", aPageName, ".bravelix.layout.");
	}

	public static void setDefaultMenu(String aPageName) {
		setArchitectPageSetting(null, "com.bravelix.space.menu.page", aPageName, ".bravelix.menu.");
	}

	public static void setDefaultThemeName(String themeName) {
		BravelixDataStore.setString("", "com.bravelix.site.theme", themeName);
	}

	public static void setFooterPage(Space aSpace, String aPageName) {
		setArchitectPageSetting(aSpace, "com.bravelix.space.footer.page", aPageName, ".bravelix.footer.");
	}

	public static void setFooterSpace(Space aSpace, String spaceKey) {
		BravelixDataStore.setString(aSpace, SPACE_FOOTER_SPACE_KEY, spaceKey);
	}

	public static void setHeaderPage(Space aSpace, String aPageName) {
		setArchitectPageSetting(aSpace, "com.bravelix.space.header.page", aPageName, ".bravelix.header.");
	}

	public static void setHeaderSpace(Space aSpace, String spaceKey) {
		BravelixDataStore.setString(aSpace, SPACE_HEADER_SPACE_KEY, spaceKey);
	}

	public static void setLayoutPage(Space aSpace, String aPageName) {
		setArchitectPageSetting(aSpace, "com.bravelix.space.layout.page", aPageName, ".bravelix.layout.");
	}

	public static void setLayoutSpace(Space aSpace, String spaceKey) {
		BravelixDataStore.setString(aSpace, SPACE_LAYOUT_SPACE_KEY, spaceKey);
	}

	public static void setLogoFromTheme(Space aSpace, String logoFromTheme) {
		if (aSpace != null)
			BravelixDataStore.setString(aSpace, SPACE_LOGO_FROM_THEME_KEY, logoFromTheme);
	}

	public static void setSpaceLogoHeight(Space aSpace, String newValue) {
		if (aSpace != null)
			BravelixDataStore.setString(aSpace, SPACE_LOGO_HEIGHT, newValue);
	}

	public static void setSpaceLogoHorizontalMargin(Space aSpace, String newValue) {
		if (aSpace != null)
			BravelixDataStore.setString(aSpace, SPACE_LOGO_HORIZONTAL_MARGIN, newValue);
	}

	public static void setSpaceLogoHorizontalPosition(Space aSpace, String newValue) {
		if (aSpace != null)
			BravelixDataStore.setString(aSpace, SPACE_LOGO_HORIZONTAL_POSITION, newValue);
	}

	public static void setLogoTargetSpace(Space aSpace, String targetSpaceKey) {
		if (aSpace != null)
			BravelixDataStore.setString(aSpace, SPACE_LOGO_TARGET_KEY, targetSpaceKey);
	}

	public static void setSpaceLogoVerticalMargin(Space aSpace, String newValue) {
		if (aSpace != null)
			BravelixDataStore.setString(aSpace, SPACE_LOGO_VERTICAL_MARGIN, newValue);
	}

	public static void setSpaceLogoWidth(Space aSpace, String newValue) {
		if (aSpace != null)
			BravelixDataStore.setString(aSpace, SPACE_LOGO_WIDTH, newValue);
	}

	public static void setSpaceLogoVerticalPosition(Space aSpace, String newValue) {
		if (aSpace != null)
			BravelixDataStore.setString(aSpace, SPACE_LOGO_VERTICAL_POSITION, newValue);
	}

	public static void setMenuPage(Space aSpace, String aPageName) {
		setArchitectPageSetting(aSpace, "com.bravelix.space.menu.page", aPageName, ".bravelix.menu.");
	}

	public static void setMenuSpace(Space aSpace, String spaceKey) {
		BravelixDataStore.setString(aSpace, SPACE_MENU_SPACE_KEY, spaceKey);
	}

	public static void setQuickSearchSpaceOnly(Space aSpace, String quickSearchSpaceOnly) {
		BravelixDataStore.setString(aSpace, SPACE_QUICK_SEARCH_SPACE_ONLY_KEY, quickSearchSpaceOnly);
	}

	public static void setTheme(String spaceKey, String themeName) {
		SpaceWrapper.get(spaceKey).setThemeName(themeName);
		ThemePress.resetCaches();
	}

	/**
	 * As setupDefaults(TransactionTemplate), in the host's transaction template.
	 */
	public static void setupDefaults() throws Exception {
		setupDefaults((TransactionTemplate) ContainerManager.getComponent("transactionTemplate"));
	}

	/**
	 * Creates the Theme Press default space, imports the architect pages into
	 * it and assigns the site-wide default architect pages and theme where none
	 * are set yet.
	 */
	public static void setupDefaults(TransactionTemplate transactionTemplate) throws Exception {
		Exception exception = (Exception) transactionTemplate.execute(new TransactionCallback() {
			public Object doInTransaction() {
				try {
					// Create the architect space
					Space defaultsSpace = ThemePress.getThemePressDefaultSpace();
					if (defaultsSpace == null) {
						defaultsSpace = Confluence
								.createPrivateSpace("themepressdefault", "Theme Press Default",
						"Pages that define all menus, headers, footers, banners, etc. for Bravelix Theme Press");
						Confluence.setSpaceThemeKey(defaultsSpace, "com.bravelix.themepress:theme-base");
					}
					// Grant the current user all generic space permissions
					for (String permissionString : SpacePermission.GENERIC_SPACE_PERMISSIONS)
						defaultsSpace.addPermission(SpacePermission.createUserSpacePermission(permissionString,
								defaultsSpace, Confluence.getConfluenceUser()));
					// Set default home page.
					Page defaultsHome = defaultsSpace.getHomePage();
					if (!defaultsHome.getDisplayTitle().equals(".bravelix")) {
						Confluence.savePageTitle(defaultsHome, ".bravelix");
					}
					Confluence.savePageWithoutPermissionCheck(defaultsHome,
							BravelixPageElementDefaults.getDefaultPageContents(".bravelix"), null, false);
					File architectPagesZip = getDemoArchitectPagesZip();
					SpaceExporter exporter = new SpaceExporter(architectPagesZip, defaultsSpace, false,
							EXPORT_ARCHITECT_PAGES_NAME);
					exporter.importSpace(false);
					architectPagesZip.delete();
					// Assign site-wide default architecture pages
					if (!BravelixString.isSet(getConfiguredDefaultBannerTitle()))
						setDefaultBanner(".bravelix.banner.Empty");
					if (!BravelixString.isSet(getConfiguredDefaultHeaderTitle()))
						setDefaultHeader(".bravelix.header.Empty");
					if (!BravelixString.isSet(getConfiguredDefaultMenuTitle()))
						setDefaultMenu(".bravelix.menu.Demo");
					if (!BravelixString.isSet(getConfiguredDefaultLayoutTitle()))
						setDefaultLayout(".bravelix.layout.Community");
					if (!BravelixString.isSet(getConfiguredDefaultFooterTitle()))
						setDefaultFooter(".bravelix.footer.Simple");
					// Set the default theme
					if (!BravelixString.isSet(BravelixDataStore.getString("", "com.bravelix.site.theme")))
						setDefaultThemeName(DEFAULT_SPACE_THEME);
					return null;
				} catch (Exception ex) {
					return ex;
				}
			}
		});
		if (exception != null) {
			throw exception;
		}
	}

	public static void setupDemoSpace(final String spaceKey, TransactionTemplate transactionTemplate) throws Exception {
		Exception exception = (Exception) transactionTemplate.execute(new TransactionCallback() {
			public Object doInTransaction() {
				try {
					File tempFile = getDemoSpaceZip(spaceKey);
					SpaceExporter exporter = new SpaceExporter(tempFile, null, false, spaceKey);
					exporter.importSpace(true);
					tempFile.delete();
					return null;
				} catch (Exception ex) {
					return ex;
				}
			}
		});
		if (exception != null) {
			throw exception;
		}
	}

	/**
	 * Create demo spaces, but only if they do not already exist.
	 */
	public static void setupDemoSpaces(TransactionTemplate transactionTemplate) throws Exception {
		if (ThemePress.getThemePressSplashDemoSpace() == null)
			setupDemoSpace("brikitdemoSPLASH", transactionTemplate);
		if (ThemePress.getThemePressVanillaDemoSpace() == null)
			setupDemoSpace("brikitdemoVANILLA", transactionTemplate);
	}

	protected static void updateJavascriptI18nProperties(Map<String, String> javascriptI18nFilenames) {
		if (!ExternalDevelopmentMode.isDeveloperMode())
			return;
		for (Map.Entry<String, String> entry : javascriptI18nFilenames.entrySet()) {
			String filePath = ThemeResourceServlet.getServerFileLocation(entry.getValue());
			StringBuilder builder = new StringBuilder();
			try (InputStream inputStream = new FileInputStream(new File(filePath))) {
				JSONObject map = new JSONObject();
				for (String prop : BravelixFile.readInputStreamUTF8Lines(inputStream)) {
					map.put(prop, Confluence.getText(prop));
				}
				builder.append(entry.getKey()).append(".i18n.extend(").append(map.toString()).append(");")
						.append(BravelixString.lineSeparator());
				File scriptsFolder = new File(filePath).getParentFile();
				File i18nFile = new File(scriptsFolder, GENERATED_JAVASCRIPT_I18N_FILENAME);
				BravelixFile.writeFileUTF8("/* THIS FILE IS AUTO-GENERATED BY THEME PRESS. DO NOT EDIT. */" + BravelixString.lineSeparator() + builder.toString(), i18nFile);
			} catch (Exception ex) {
				BravelixLog.logError("Failed to read JavaScript I18n properties file for " + entry.getKey() + ": "
						+ entry.getValue(), ex);
			}
		}
	}

	private static final String DEMO_SPACE_ZIP_FILE_LOCATION = "theme-press/install/spaces/";

	private static final String DEMO_ARCHITECT_PAGES_ZIP_FILE_LOCATION = "theme-press/install/architect-pages/theme-press-architect-pages.zip";

	private final static String DEMO_SPACE_THEME = "splash";

	private final static String DEFAULT_SPACE_THEME = "vanilla";

	public final static String GROUP_THEME_OVERRIDES_FILENAME = "group-theme.properties";

	public final static String EXPORT_ARCHITECT_PAGES_FILENAME = EXPORT_ARCHITECT_PAGES_NAME + ".zip";

	protected static Properties domainThemeOverrides;

	protected static Properties groupThemeOverrides;
}
