package com.bravelix.themepress.settings;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.importexport.DefaultImportContext;
import com.atlassian.confluence.importexport.ImportedObjectPostProcessor;
import com.atlassian.confluence.json.parser.JSONObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.IndexManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.setup.webwork.ConfluenceVelocityManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.velocity.ContextUtils;
import com.atlassian.core.util.ClassLoaderUtils;
import com.bravelix.core.confluence.BravelixBandanaManager;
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
import com.bravelix.core.util.SafeId;
import com.bravelix.themepress.model.ArchitectPageExporter;
import com.bravelix.themepress.model.BravelixPageElementDefaults;
import com.bravelix.themepress.model.PageWrapperCache;
import com.bravelix.themepress.model.SpaceWrapper;
import com.bravelix.themepress.model.StorableArchitecturePageReference;
import com.bravelix.themepress.module.AddOnPanel;
import com.bravelix.themepress.module.ThemePressModuleDescriptor;
import com.bravelix.themepress.util.ThemePress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;

/**
 * Contains the Theme Press settings that users can configure. This includes
 * settings like the theme, header, footer, banner, layout, menu page.
 * 
 */
public class BravelixThemeSettings implements Cloneable {

	public static final String THEME_PRESS_BUILT_IN_FILE = "Bravelix Theme Press";

	public static final String THIRD_PARTY_THEME_PRESS_PLUGIN_FILE = "Third-Party Theme Press Plugin";

	public static final String THEME_CUSTOM_CODE_FILE = "Theme Custom Code";

	public static final String VELOCITY_EXTRAS_FOR_CSS = "velocity";

	static {
		// Reset caches when the external development mode settings change
		ExternalDevelopmentModeSettings.addListener(new BravelixDeveloperSettingsListener() {
			public void externalDevelopmentModeSettingsChanged() {
				ThemePress.resetCaches();
			}
		});
	}

	/**
	 * Labels an architect page according to its type.
	 */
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
		SpaceWrapper spaceData = SpaceWrapper.get(aSpace);
		spaceData.setOverrideDefaultBanner(false);
		spaceData.setOverrideDefaultHeader(false);
		spaceData.setOverrideDefaultMenu(false);
		spaceData.setOverrideDefaultLayout(false);
		spaceData.setOverrideDefaultFooter(false);
		ThemePress.resetCachesNonTheme();
		BravelixLog.log("Cleared all space architect settings for " + aSpace);
	}

	protected static String calculateArchitectDefaultPage(String oldDefaultTitle, String newDefaultTitle) {
		Page page = ThemePress.getArchitectPage(oldDefaultTitle);
		if (page == null)
			page = ThemePress.getArchitectPage(newDefaultTitle);
		return (page == null) ? null : page.getTitle();
	}

	protected static ImportedObjectPostProcessor createImportContextPostProcessor(final Date importStartTime) {
		return new ImportedObjectPostProcessor() {
			public boolean process(Object obj) {
				if (obj instanceof ConfluenceEntityObject) {
					ConfluenceEntityObject entityObject = (ConfluenceEntityObject) obj;
					if (entityObject instanceof Page)
						entityObject.setLastModificationDate(new Date());
					else
						entityObject.setLastModificationDate(importStartTime);
					return true;
				} else
					return false;
			}
		};
	}

	/**
	 * Bundle the CSS for the theme of the specified space. if the spaceKey
	 * parameter is blank, use the pageIdAsString parameter to determine the
	 * space.
	 */
	public static String cssBundle(String mediaType, String pageIdAsString, String spaceKey) {
		if (!BravelixString.isSet(spaceKey))
			spaceKey = Confluence.getSpaceKeyFromPage(pageIdAsString);
		String themeName = getThemeName(spaceKey);
		return cssBundle(mediaType, themeName);
	}

	public static String cssBundle(String mediaType, String themeName) {
		String cssCacheKey = getCssCacheKey(themeName, mediaType);
		try {
			ThemeCssCache.getCSS(cssCacheKey);
		} catch (ExecutionException ex) {
			BravelixLog.logError("Unable to create CSS for theme " + themeName, ex);
		}
		return cssCacheKey;
	}

	public static final String MEDIA_TYPE_ALL = "all";

	public static final String MEDIA_TYPE_PRINT = "print";

	public static final String MEDIA_TYPE_EDIT = "edit";

	/**
	 * Return CSS files for all enabled theme press modules
	 */
	public static String cssFilesForThemePressPlugins(String mediaType) {
		BravelixList fullNames = new BravelixList();
		for (ThemePressModuleDescriptor pluginModule : ThemePress.getThemePressPluginModules()) {
			String cssList = null;
			if (MEDIA_TYPE_ALL.equalsIgnoreCase(mediaType))
				cssList = pluginModule.getCssAllMediaFileList();
			else if (MEDIA_TYPE_PRINT.equalsIgnoreCase(mediaType))
				cssList = pluginModule.getCssPrintMediaFileList();
			if (!BravelixString.isSet(cssList))
				continue;
			for (String file : BravelixString.split(cssList))
				fullNames.add(pluginModule.getCssResourceLocation() + "/" + file);
		}
		return fullNames.join();
	}

	public static List<AddOnPanel> getAddOnPanels() {
		List<AddOnPanel> panels = new ArrayList<AddOnPanel>();
		for (ThemePressModuleDescriptor pluginModule : ThemePress.getThemePressPluginModules()) {
			String keyList = pluginModule.getPanelKeyList();
			if (!BravelixString.isSet(keyList))
				continue;
			Map<String, String> panelNames = pluginModule.getPanelNames();
			Map<String, String> panelTemplates = pluginModule.getPanelTemplates();
			Map<String, String> panelSelectors = pluginModule.getPanelSelectors();
			for (String key : BravelixString.split(keyList)) {
				AddOnPanel panel = new AddOnPanel();
				panel.setName(panelNames.get(key));
				panel.setTemplate(panelTemplates.get(key));
				panel.setTemplateLocation(pluginModule.getPanelsResourceLocation());
				panel.setSelector(panelSelectors.get(key));
				panels.add(panel);
			}
		}
		return panels;
	}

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
		String data = BravelixBandanaManager.getEntry(aSpace, key);
		String override = BravelixBandanaManager.getEntry(aSpace, overrideKey);
		Page page = StorableArchitecturePageReference.convert(data);
		if (page != null && !StorableArchitecturePageReference.dataMatches(data, page))
			setArchitectPageSetting(aSpace, key, page);
		if (aSpace == null || BravelixBoolean.booleanValue(override)) {
			return page == null ? defaultTitle : page.getTitle();
		}
		String categorySetting = SpaceCategorySettings.getSpaceCategoryArchitectPage(aSpace, key, forPage);
		if (BravelixString.isSet(categorySetting))
			return categorySetting;
		return defaultTitle;
	}

	/**
	 * Theme property defaults kept for backward compatibility.
	 */
	protected static Map<String, String> backwardCompatibilityThemeDefaults;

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
		return getArchitectPageSetting(aSpace, SPACE_BANNER_PAGE_KEY, "com.bravelix.space.override.banner",
				getDefaultBannerTitle(), null);
	}

	public static final String SPACE_LOGO_TARGET_KEY = "com.bravelix.space.logo.target";

	public static final String SPACE_LAYOUT_SPACE_KEY = "com.bravelix.space.layout.space";

	public static final String SPACE_BLOG_LAYOUT_SPACE_KEY = "com.bravelix.space.blog.layout.space";

	public static final String SPACE_MENU_SPACE_KEY = "com.bravelix.space.menu.space";

	public static final String SPACE_HEADER_SPACE_KEY = "com.bravelix.space.header.space";

	public static final String SPACE_FOOTER_SPACE_KEY = "com.bravelix.space.footer.space";

	public static final String SPACE_BANNER_SPACE_KEY = "com.bravelix.space.banner.space";

	public static final String SPACE_LAYOUT_PAGE_KEY = "com.bravelix.space.layout.page";

	public static final String SPACE_MENU_PAGE_KEY = "com.bravelix.space.menu.page";

	public static final String SPACE_HEADER_PAGE_KEY = "com.bravelix.space.header.page";

	public static final String SPACE_FOOTER_PAGE_KEY = "com.bravelix.space.footer.page";

	public static final String SPACE_BANNER_PAGE_KEY = "com.bravelix.space.banner.page";

	public static final String SPACE_BLOG_LAYOUT_PAGE_KEY = "com.bravelix.space.blog.layout.page";

	public static final List<String> DEFAULT_ARCHITECT_PAGE_NAMES;
	static {
		DEFAULT_ARCHITECT_PAGE_NAMES = Arrays.asList(".bravelix.header.Empty", ".bravelix.menu.Demo",
				".bravelix.footer.Simple", ".bravelix.footer.Demo", ".bravelix.banner.Empty",
				".bravelix.banner.Maintenance", ".bravelix.layout.Blog", ".bravelix.layout.Clean",
				".bravelix.layout.Elastic", ".bravelix.layout.Handbook", ".bravelix.layout.Slide",
				".bravelix.layout.Unsocial");
	}

	public static final String CUSTOM_CODE_KEY = "theme";

	public static final String DESIGNER_KEY = "designer";

	public static String getBlogLayoutPageTitle(AbstractPage aPage, Space aSpace) {
		String title = getArchitectPageSetting(aSpace, SPACE_BLOG_LAYOUT_PAGE_KEY, "com.bravelix.space.override.layout",
				null, aPage);
		if (!BravelixString.isSet(title) && ThemePress.getArchitectPage(".bravelix.layout.Blog") != null)
			title = ".bravelix.layout.Blog";
		if (BravelixString.isSet(title)) {
			return title;
		} else {
			return getArchitectPageSetting(aSpace, SPACE_LAYOUT_PAGE_KEY, "com.bravelix.space.override.layout",
					".bravelix.layout.Handbook", aPage);
		}
	}

	/*
	 * Lazily created id that is part of every cache key, so browsers fetch
	 * fresh resources when it changes.
	 */
	public static String getBrowserCacheTweaker() {
		if (ThemePress.browserCacheTweaker == null)
			ThemePress.browserCacheTweaker = SafeId.safeId("cachesafe");
		return ThemePress.browserCacheTweaker;
	}

	protected static Context getCSSVelocityContext(ThemeProperties themeProperties) {
		Context velocityContext = ConfluenceVelocityManager.getConfluenceVelocityContext();
		ContextUtils.putAll(velocityContext, new VelocityContext(themeProperties.settingsAfterSubstitution()));
		return velocityContext;
	}

	/**
	 * This will return either the global default theme, or null if not
	 * configured
	 */
	public static String getConfiguredDefaultThemeName() {
		return BravelixBandanaManager.getEntry(null, "com.bravelix.site.theme");
	}

	public static String getCssCacheKey(String themeName, String mediaType) {
		return getBrowserCacheTweaker() + "/" + themeName + (BravelixString.isSet(mediaType) ? "/" + mediaType : "/all");
	}

	public static Page getDefaultBanner() {
		return ThemePress.getArchitectPage(getDefaultBannerTitle());
	}

	public static String getDefaultBannerTitle() {
		String title = getArchitectPageSetting(null, SPACE_BANNER_PAGE_KEY, "com.bravelix.space.override.banner", null,
				null);
		if (!BravelixString.isSet(title))
			title = calculateArchitectDefaultPage(".bravelix.banner", ".bravelix.banner.Empty");
		return title;
	}

	public static Page getDefaultBlogLayout() {
		return ThemePress.getArchitectPage(".bravelix.layout.Blog");
	}

	public static Page getDefaultFooter() {
		return ThemePress.getArchitectPage(getDefaultFooterTitle());
	}

	public static String getDefaultFooterTitle() {
		String title = getArchitectPageSetting(null, SPACE_FOOTER_PAGE_KEY, "com.bravelix.space.override.footer", null,
				null);
		if (!BravelixString.isSet(title))
			title = calculateArchitectDefaultPage(".bravelix.footer", ".bravelix.footer.Simple");
		return title;
	}

	public static Page getDefaultHeader() {
		return ThemePress.getArchitectPage(getDefaultHeaderTitle());
	}

	public static String getDefaultHeaderTitle() {
		String title = getArchitectPageSetting(null, SPACE_HEADER_PAGE_KEY, "com.bravelix.space.override.header", null,
				null);
		if (!BravelixString.isSet(title))
			title = calculateArchitectDefaultPage(".bravelix.header", ".bravelix.header.Empty");
		return title;
	}

	public static Page getDefaultLayout() {
		return ThemePress.getArchitectPage(getDefaultLayoutTitle());
	}

	public static String getDefaultLayoutTitle() {
		String title = getArchitectPageSetting(null, SPACE_LAYOUT_PAGE_KEY, "com.bravelix.space.override.layout", null,
				null);
		if (!BravelixString.isSet(title))
			title = calculateArchitectDefaultPage(".bravelix.layout", ".bravelix.layout.Handbook");
		return title;
	}

	public static Page getDefaultMenu() {
		return ThemePress.getArchitectPage(getDefaultMenuTitle());
	}

	public static String getDefaultMenuTitle() {
		String title = getArchitectPageSetting(null, SPACE_MENU_PAGE_KEY, "com.bravelix.space.override.menu", null,
				null);
		if (!BravelixString.isSet(title))
			title = calculateArchitectDefaultPage(".bravelix.menu", ".bravelix.menu.Demo");
		return title;
	}

	private static final String DEFAULT_SPACE_THEME = "lumen";

	/**
	 * This will return the override theme, the configured theme or the first
	 * available theme if none are configured.
	 */
	public static String getDefaultThemeName() {
		Confluence.waitForConfluenceSetupComplete();
		String themeName = BravelixThemeSettings.getOverrideTheme();
		if (!BravelixString.isSet(themeName))
			themeName = getConfiguredDefaultThemeName();
		if (!ThemePlugin.isInstalled(themeName))
			themeName = null;
		if (themeName == null && !ThemePlugin.getAvailableThemes().isEmpty())
			themeName = (String) ThemePlugin.getAvailableThemes().get(0);
		return themeName;
	}

	/**
	 * {@value}
	 */
	public static final String ANONYMOUS = "anonymous";

	protected static Properties domainThemeOverrides;

	/**
	 * {@value}
	 */
	public static final String DOMAIN_THEME_OVERRIDES_FILENAME = "domain-theme.properties";

	protected static Properties groupThemeOverrides;

	/**
	 * {@value}
	 */
	public static final String GROUP_THEME_OVERRIDES_FILENAME = "group-theme.properties";

	/**
	 * {@value}
	 */
	public static final String JAVASCRIPT_I18N_FILENAME = "javascriptI18N.properties";

	/**
	 * {@value}
	 */
	public static final String GENERATED_JAVASCRIPT_I18N_FILENAME = "i18n.js";

	private static final String DEMO_CONTENT_ZIP_FILE_LOCATION = "theme-press/install/spaces/demospace.zip";

	private static final String DEMO_ARCHITECT_PAGES_ZIP_FILE_LOCATION = "theme-press/install/architect-pages/theme-press-architect-pages.zip";

	private static File getDemoArchitectPagesZip() throws Exception {
		InputStream inputStream = BravelixThemeSettings.class.getClassLoader().getResourceAsStream(
				DEMO_ARCHITECT_PAGES_ZIP_FILE_LOCATION);
		if (inputStream == null)
			throw new Exception("Could not find " + DEMO_ARCHITECT_PAGES_ZIP_FILE_LOCATION + " in the add-on.");
		File file = File.createTempFile("tempfile", ".zip");
		byte[] buf = new byte[1024];
		int len;
		try (OutputStream out = new FileOutputStream(file)) {
			while ((len = inputStream.read(buf)) != -1)
				out.write(buf, 0, len);
		} finally {
			inputStream.close();
		}
		return file;
	}

	private static final String DEMO_SPACE_KEY = "themepressdemo";

	private static final String DEMO_SPACE_THEME = "lumen";

	private static URL getDemoSpaceUrl() {
		return BravelixThemeSettings.class.getClassLoader().getResource(DEMO_CONTENT_ZIP_FILE_LOCATION);
	}

	/**
	 * Domain theme overrides, read once from the domain-theme.properties file
	 * using BravelixFile.
	 */
	protected static Properties getDomainThemeOverrides() {
		if (domainThemeOverrides == null) {
			File propertiesFile = BravelixFile.getBravelixFile(DOMAIN_THEME_OVERRIDES_FILENAME);
			domainThemeOverrides = BravelixFile.readProperties(propertiesFile);
		}
		return domainThemeOverrides;
	}

	public static String getFooterPageTitle(Space aSpace) {
		if (ThemePress.isDefaultSpace(aSpace))
			return getDefaultFooterTitle();
		return getArchitectPageSetting(aSpace, SPACE_FOOTER_PAGE_KEY, "com.bravelix.space.override.footer",
				getDefaultFooterTitle(), null);
	}

	/*
	 * Group theme overrides, read once from the group-theme.properties file
	 * using BravelixFile.
	 */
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
		return getArchitectPageSetting(aSpace, SPACE_HEADER_PAGE_KEY, "com.bravelix.space.override.header",
				getDefaultHeaderTitle(), null);
	}

	public static String getJavaScriptCacheKey(String themeName, boolean customCode, boolean skipDesignerSupport) {
		return getBrowserCacheTweaker() + "/" + themeName + (customCode ? "/" + CUSTOM_CODE_KEY : "")
				+ (skipDesignerSupport ? "" : "/" + DESIGNER_KEY);
	}

	public static String getLayoutPageTitle(AbstractPage aPage, Space aSpace) {
		if (ThemePress.isDefaultSpace(aSpace))
			return getDefaultLayoutTitle();
		return getArchitectPageSetting(aSpace, SPACE_LAYOUT_PAGE_KEY, "com.bravelix.space.override.layout",
				getDefaultLayoutTitle(), aPage);
	}

	public static String getLogoTargetSpace(Space aSpace) {
		if (aSpace == null)
			return null;
		String key = BravelixBandanaManager.getEntry(aSpace, SPACE_LOGO_TARGET_KEY);
		if (!BravelixString.isSet(key)) {
			key = SpaceCategorySettings.getSpaceCategoryLogoTargetSpaceKey(aSpace);
		}
		return BravelixString.isSet(key) ? key : null;
	}

	public static String getLogoTargetSpace(String spaceKey) {
		return getLogoTargetSpace(Confluence.getSpace(spaceKey));
	}

	public static String getMediaTypeFromCacheKey(String cacheKey) {
		List<String> bits = BravelixString.split(cacheKey, "/");
		return bits.size() < 3 ? "" : bits.get(2);
	}

	public static String getMenuPageTitle(Space aSpace) {
		if (ThemePress.isDefaultSpace(aSpace))
			return getDefaultMenuTitle();
		return getArchitectPageSetting(aSpace, SPACE_MENU_PAGE_KEY, "com.bravelix.space.override.menu",
				getDefaultMenuTitle(), null);
	}

	public static List<String> getMissingArchitectPageNames() {
		List<String> missing = new ArrayList<String>();
		for (String title : DEFAULT_ARCHITECT_PAGE_NAMES) {
			if (ThemePress.getArchitectPage(title) == null)
				missing.add(title);
		}
		return missing;
	}

	public static List<String> getMissingThemeNames() {
		List<String> installed = new ArrayList<String>();
		for (File themeFolder : ThemePlugin.getInstalledThemeFolders()) {
			installed.add(themeFolder.getName());
		}
		List<String> missing = new ArrayList<String>();
		for (String theme : ThemePlugin.BUILT_IN_THEMES) {
			if (!installed.contains(theme))
				missing.add(theme);
		}
		return missing;
	}

	/**
	 * Local theme overrides are not enabled, so there is never an override.
	 * 
	 * @return a local override theme or null
	 */
	public static String getOverrideTheme() {
		return null;
	}

	public static String getThemeName(Space aSpace) {
		if (aSpace != null)
			return SpaceWrapper.get(aSpace).getThemeName();
		String overrideTheme = BravelixThemeSettings.getOverrideTheme();
		if (BravelixString.isSet(overrideTheme))
			return overrideTheme;
		return getDefaultThemeName();
	}

	public static String getThemeName(String spaceKey) {
		return getThemeName(Confluence.getSpace(spaceKey));
	}

	public static String getThemeNameFromCacheKey(String cacheKey) {
		List<String> bits = BravelixString.split(cacheKey, "/");
		return bits.get(bits.size() == 1 ? 0 : 1);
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

	/**
	 * Use this to understand if the caches have been pre-set to include custom
	 * code scripts or files.
	 * <p>
	 * Cache keys are a set string from the system with the theme name
	 * substituted into the format.
	 * 
	 * @param cacheKey
	 * @return boolean
	 */
	public static boolean isCacheKeyForCustomCode(String cacheKey) {
		List<String> bits = BravelixString.split(cacheKey, "/");
		/*
		 * format is browserCacheTweaker/themeName/CUSTOM_CODE_KEY/DESIGNER_KEY,
		 * where the last two parts are optional
		 */
		return bits.indexOf(BravelixThemeSettings.CUSTOM_CODE_KEY) > 1;
	}

	/**
	 * Use this to understand if the caches have been pre-set to leave out
	 * designer support.
	 * 
	 * @param cacheKey
	 * @return boolean
	 */
	public static boolean isCacheKeySkippingDesignerSupport(String cacheKey) {
		List<String> bits = BravelixString.split(cacheKey, "/");
		return bits.indexOf(BravelixThemeSettings.DESIGNER_KEY) < 2;
	}

	/**
	 * Returns true if the themeName parameter equals the theme name configured
	 * as the default theme in the theme designer.
	 * 
	 * @param themeName
	 * @return boolean
	 */
	public static boolean isConfiguredDefaultTheme(String themeName) {
		return themeName != null && themeName.equals(getDefaultThemeName());
	}

	/**
	 * Returns true if the named Theme Press space is using the theme
	 * themeName.
	 * 
	 * @param spaceKey
	 * @param themeName
	 * @return boolean
	 */
	public static boolean isUsingTheme(String spaceKey, String themeName) {
		return ThemePress.isThemePress(spaceKey) && BravelixString.isSet(themeName)
				&& themeName.equalsIgnoreCase(SpaceWrapper.get(spaceKey).getThemeName());
	}

	public static String javaScriptBundle(String pageIdAsString, String spaceKey, boolean customCode,
			boolean skipDesignerSupport) {
		if (!BravelixString.isSet(spaceKey) && BravelixString.isSet(pageIdAsString))
			spaceKey = Confluence.getSpaceKeyFromPage(pageIdAsString);
		String themeName = getThemeName(spaceKey);
		return javaScriptBundle(themeName, customCode, skipDesignerSupport);
	}

	public static String javaScriptBundle(String themeName, boolean customCode, boolean skipDesignerSupport) {
		String javascriptCacheKey = getJavaScriptCacheKey(themeName, customCode, skipDesignerSupport);
		try {
			ThemeJavaScriptCache.getJavaScript(javascriptCacheKey);
		} catch (ExecutionException ex) {
			BravelixLog.logError("Unable to create JavaScript for theme " + themeName, ex);
		}
		return javascriptCacheKey;
	}

	/**
	 * Return JavaScript files for all enabled theme press modules
	 */
	public static String javascriptFilesForThemePressPlugins() {
		// Only use files, if in dev mode.
		if (!ExternalDevelopmentMode.isDeveloperMode()) {
			return "";
		}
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

	/**
	 * Maps each JavaScript root, Theme Press and every plugin that has one, to
	 * the location of its javascriptI18N.properties file.
	 * 
	 * @return map of JavaScript root to properties file location
	 */
	public static Map<String, String> javascriptI18nPropertiesFiles() {
		Map<String, String> filenames = new HashMap<String, String>();
		// Local resource
		filenames.put("ThemePress", "scripts/" + JAVASCRIPT_I18N_FILENAME);
		// Plugin resources
		for (ThemePressModuleDescriptor pluginModule : ThemePress.getThemePressPluginModules()) {
			String root = pluginModule.getJavascriptRoot();
			if (root == null)
				continue;
			filenames.put(root, pluginModule.getScriptsResourceLocation() + "/" + JAVASCRIPT_I18N_FILENAME);
		}
		return filenames;
	}

	/**
	 * Read the file from the bundle. Include in string buffer with a heading so
	 * the developer can identify the file.
	 */

	protected static void readCssFile(StringBuilder buffer, String themeName, Context velocityContext, String source,
			String cssFilename) {
		String resourcePath = cssFilename.lastIndexOf("/") == -1 ? "css/" : "";
		resourcePath += cssFilename + ".css";
		String filePath = ThemeResourceServlet.getServerFileLocation(resourcePath);
		String contents = null;
		try {
			if (THEME_PRESS_BUILT_IN_FILE.equals(source)) {
				if (ExternalDevelopmentMode.isDeveloperMode() && !(new File(filePath)).exists())
					throw new Exception("File not found: " + filePath);
				contents = ExternalDevelopmentMode.isDeveloperMode() ? BravelixFile.readFileUTF8(filePath) : BravelixFile
						.readInputStreamUTF8(ClassLoaderUtils.getResourceAsStream(filePath, BravelixThemeSettings.class));
			} else if (THIRD_PARTY_THEME_PRESS_PLUGIN_FILE.equals(source)) {
				contents = ExternalDevelopmentMode.isDeveloperMode() ? BravelixFile.readFileUTF8(filePath) : BravelixFile
						.readInputStreamUTF8(Confluence.getPluginAccessor().getDynamicResourceAsStream(resourcePath));
			} else if (THEME_CUSTOM_CODE_FILE.equals(source)) {
				File themeFile = ThemePlugin.getThemeResourceFile(themeName, resourcePath);
				if (!themeFile.exists())
					throw new Exception("File not found: " + themeFile.getAbsolutePath());
				contents = BravelixFile.readFileUTF8(themeFile);
			}
		} catch (Exception ex) {
			if (ExternalDevelopmentModeSettings.cachesEnabled()) {
				BravelixLog.logWarning("Failed to read CSS file in " + source + ": " + filePath);
			}
			return;
		}
		buffer.append("\n\n" + "/********************\n" + " " + cssFilename + ".css \n"
				+ "********************/\n\n");
		buffer.append(VelocityUtils.getRenderedContent(contents, velocityContext));
		buffer.append("\n\n");
	}

	/**
	 * Read the velocity extras and then each file in cssList into the buffer.
	 */

	protected static void readCssFiles(StringBuilder buffer, String cssList, String themeName,
			Context velocityContext, String source) {
		for (String filename : BravelixString.split(VELOCITY_EXTRAS_FOR_CSS))
			readCssFile(buffer, themeName, velocityContext, THEME_PRESS_BUILT_IN_FILE, filename);
		for (String filename : BravelixString.split(cssList))
			readCssFile(buffer, themeName, velocityContext, source, filename);
	}

	/**
	 * Read each file in javascriptList and write to javascriptBuffer.
	 */

	protected static void readJavascriptFiles(StringBuilder buffer, String javascriptList, String themeName,
			String source) {
		for (String filename : BravelixString.split(javascriptList)) {
			String resourcePath = THIRD_PARTY_THEME_PRESS_PLUGIN_FILE.equals(source) ? "" : "scripts/";
			resourcePath += filename + ".js";
			String filePath = ThemeResourceServlet.getServerFileLocation(resourcePath);
			String contents = null;
			try {
				if (THEME_PRESS_BUILT_IN_FILE.equals(source)) {
					if (ExternalDevelopmentMode.isDeveloperMode()) {
						if (!(new File(filePath)).exists())
							throw new Exception("File not found: " + filePath);
						contents = BravelixFile.readFileUTF8(filePath);
					} else {
						InputStream inputStream = ClassLoaderUtils
								.getResourceAsStream(filePath, BravelixThemeSettings.class);
						contents = BravelixFile.readInputStreamUTF8(inputStream);
					}
				} else if (THIRD_PARTY_THEME_PRESS_PLUGIN_FILE.equals(source)) {
					contents = ExternalDevelopmentMode.isDeveloperMode() ? BravelixFile.readFileUTF8(filePath)
							: BravelixFile.readInputStreamUTF8(Confluence.getPluginAccessor()
									.getDynamicResourceAsStream(resourcePath));
				} else if (THEME_CUSTOM_CODE_FILE.equals(source)) {
					File themeFile = ThemePlugin.getThemeResourceFile(themeName, resourcePath);
					if (!themeFile.exists())
						throw new Exception("File not found: " + themeFile.getAbsolutePath());
					contents = BravelixFile.readFileUTF8(themeFile);
				}
			} catch (Exception ex) {
				BravelixLog.logError("Failed to read JavaScript file in " + source + ": " + filePath);
				continue;
			}
			buffer.append("\n\n" + "/********************\n" + " " + filename + ".js \n"
					+ "********************/\n\n");
			buffer.append(contents);
		}
	}

	public static void removeDefaultSpace() throws Exception {
		Space defaultSpace = ThemePress.getThemePressDefaultSpace();
		if (defaultSpace != null)
			Confluence.getSpaceManager().removeSpace(defaultSpace);
		BravelixBandanaManager.saveEntry(null, "com.bravelix.site.theme", null);
	}

	public static void removeDemoSpace() throws Exception {
		Space demoSpace = ThemePress.getThemePressDemoSpace();
		if (demoSpace != null)
			Confluence.getSpaceManager().removeSpace(demoSpace);
	}

	public static void resetThemeOverridesCache() {
		domainThemeOverrides = null;
		groupThemeOverrides = null;
	}

	/**
	 * This will handle adding the default prefix if needed.
	 */
	public static void setArchitectPageName(AbstractPage aPage, String anArchitectPageType, String selectedPageTitle)
			throws Exception {
		if (!ThemePress.architectPageExists(selectedPageTitle)) {
			throw new Exception(Confluence.getText("com.bravelix.architect.page.does.not.exist"));
		}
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
		PageWrapperCache.reset();
	}

	public static void setArchitectPageSetting(Space aSpace, String key, Page aPage) {
		BravelixLog.log("Updating architect page setting to " + StorableArchitecturePageReference.data(aPage) + " for "
				+ aSpace);
		BravelixBandanaManager.saveEntry(aSpace, key, StorableArchitecturePageReference.data(aPage));
	}

	/**
	 * This will handle adding the default prefix if needed.
	 */
	public static void setArchitectPageSetting(Space aSpace, String key, String pageTitle, String prefix) {
		if (pageTitle != null && !prefix.startsWith(pageTitle) && !pageTitle.startsWith(prefix)) {
			pageTitle = prefix + pageTitle;
		}
		Page page = BravelixString.isSet(pageTitle) ? ThemePress.getArchitectPage(pageTitle) : null;
		setArchitectPageSetting(aSpace, key, page);
	}

	public static void setBannerPage(Space aSpace, String aPageName) {
		setArchitectPageSetting(aSpace, SPACE_BANNER_PAGE_KEY, aPageName, ".bravelix.banner.");
	}

	public static void setBlogLayoutPage(Space aSpace, String aPageName) {
		setArchitectPageSetting(aSpace, SPACE_BLOG_LAYOUT_PAGE_KEY, aPageName, ".bravelix.layout.");
	}

	public static void setDefaultBanner(String aPageName) {
		setArchitectPageSetting(null, SPACE_BANNER_PAGE_KEY, aPageName, ".bravelix.banner.");
	}

	public static void setDefaultFooter(String aPageName) {
		setArchitectPageSetting(null, SPACE_FOOTER_PAGE_KEY, aPageName, ".bravelix.footer.");
	}

	public static void setDefaultHeader(String aPageName) {
		setArchitectPageSetting(null, SPACE_HEADER_PAGE_KEY, aPageName, ".bravelix.header.");
	}

	public static void setDefaultLayout(String aPageName) {
		setArchitectPageSetting(null, SPACE_LAYOUT_PAGE_KEY, aPageName, ".bravelix.layout.");
	}

	public static void setDefaultMenu(String aPageName) {
		setArchitectPageSetting(null, SPACE_MENU_PAGE_KEY, aPageName, ".bravelix.menu.");
	}

	/**
	 * Use this to set the global default theme.
	 */
	public static void setDefaultThemeName(String themeName) {
		BravelixBandanaManager.saveEntry(null, "com.bravelix.site.theme", themeName);
	}

	public static void setFooterPage(Space aSpace, String aPageName) {
		setArchitectPageSetting(aSpace, SPACE_FOOTER_PAGE_KEY, aPageName, ".bravelix.footer.");
	}

	public static void setHeaderPage(Space aSpace, String aPageName) {
		setArchitectPageSetting(aSpace, SPACE_HEADER_PAGE_KEY, aPageName, ".bravelix.header.");
	}

	public static void setLayoutPage(Space aSpace, String aPageName) {
		setArchitectPageSetting(aSpace, SPACE_LAYOUT_PAGE_KEY, aPageName, ".bravelix.layout.");
	}

	/**
	 * Sets which space the space logo should link to.
	 */
	public static void setLogoTargetSpace(Space aSpace, String targetSpaceKey) {
		if (aSpace == null)
			return;
		BravelixBandanaManager.saveEntry(aSpace, SPACE_LOGO_TARGET_KEY, targetSpaceKey);
	}

	public static void setMenuPage(Space aSpace, String aPageName) {
		setArchitectPageSetting(aSpace, SPACE_MENU_PAGE_KEY, aPageName, ".bravelix.menu.");
	}

	/**
	 * Use this method to set a space specific theme. This will override the
	 * global default theme.
	 */
	public static void setTheme(String spaceKey, String themeName) {
		SpaceWrapper.get(spaceKey).setThemeName(themeName);
		ThemePress.resetCaches();
	}

	public static void setupDefaults() throws Exception {
		Space defaultsSpace = ThemePress.getThemePressDefaultSpace();
		if (defaultsSpace == null) {
			defaultsSpace = Confluence.createPrivateSpace("themepressdefault", "Theme Press Default",
					"Pages that define all menus, headers, footers, banners, etc. for Bravelix Theme Press");
			Confluence.setSpaceThemeKey(defaultsSpace, "com.bravelix.themepress:theme-base");
		}

		// Add permissions for default space, for example if they were removed
		for (String permissionString : SpacePermission.GENERIC_SPACE_PERMISSIONS) {
			defaultsSpace.addPermission(SpacePermission.createUserSpacePermission(permissionString, defaultsSpace,
					Confluence.getConfluenceUser()));
		}

		// Set contents of default space home page
		Page defaultsHome = defaultsSpace.getHomePage();
		if (!defaultsHome.getDisplayTitle().equals(".bravelix")) {
			Confluence.savePageTitle(defaultsHome, ".bravelix");
		}
		Confluence.savePageWithoutPermissionCheck(defaultsHome,
				BravelixPageElementDefaults.getDefaultPageContents(".bravelix"), null, false);
		// Import demo and default architect pages
		ArchitectPageExporter exporter = new ArchitectPageExporter();
		File demoArchitectPagesZip = getDemoArchitectPagesZip();
		exporter.importPages(demoArchitectPagesZip, false);
		demoArchitectPagesZip.delete();

		setDefaultBanner(ThemePress.getArchitectPage(".bravelix.banner") == null ? ".bravelix.banner.Empty"
				: ".bravelix.banner");
		setDefaultHeader(ThemePress.getArchitectPage(".bravelix.header") == null ? ".bravelix.header.Empty"
				: ".bravelix.header");
		setDefaultMenu(ThemePress.getArchitectPage(".bravelix.menu") == null ? ".bravelix.menu.Demo"
				: ".bravelix.menu");
		setDefaultLayout(ThemePress.getArchitectPage(".bravelix.layout") == null ? ".bravelix.layout.Handbook"
				: ".bravelix.layout");
		setDefaultFooter(ThemePress.getArchitectPage(".bravelix.footer") == null ? ".bravelix.footer.Simple"
				: ".bravelix.footer");
		if (!BravelixString.isSet(BravelixBandanaManager.getEntry(null, "com.bravelix.site.theme")))
			setDefaultThemeName(DEFAULT_SPACE_THEME);
	}

	public static void setupDemoSpace() throws Exception {
		if (ThemePress.getThemePressDemoSpace() != null)
			return;

		URL demoSpaceZipUrl = getDemoSpaceUrl();
		if (demoSpaceZipUrl == null)
			throw new Exception("Could not find " + DEMO_CONTENT_ZIP_FILE_LOCATION + " on the classpath.");

		DefaultImportContext ctx = new DefaultImportContext(demoSpaceZipUrl, Confluence.getConfluenceUser());

		// Set the modification dates of the imported objects
		ctx.setPostProcessor(createImportContextPostProcessor(new Date()));

		Confluence.getImportExportManager().doImport(ctx);

		Space demoSpace = Confluence.getSpace(DEMO_SPACE_KEY);
		Confluence.setSpaceThemeKey(demoSpace, "com.bravelix.themepress:theme-base");

		setTheme(DEMO_SPACE_KEY, DEMO_SPACE_THEME);

		Confluence.getSpaceManager().saveSpace(demoSpace);

		// Index all pages of the demo space
		for (AbstractPage abstractPage : Confluence.getAllAbstractPages(demoSpace)) {
			Confluence.addAbstractPageToIndexQueue(abstractPage, true);
		}
		IndexManager indexManager = Confluence.getIndexManager();
		indexManager.flushQueue(IndexManager.IndexQueueFlushMode.ENTIRE_QUEUE);
		Confluence.grantSpacePermissions(new ArrayList(SpacePermission.GENERIC_SPACE_PERMISSIONS), demoSpace,
				Confluence.getConfluenceUser());
	}

	/**
	 * The Javascript i18n API is supported by generating an "i18n.js" file
	 * based on the contents of the javascriptI18N.properties file. If the name
	 * or the location of the javascriptI18N.properties file ever changes,
	 * {@link #javascriptI18nPropertiesFiles()} will need to be updated.
	 * 
	 * @param javascriptI18nFilenames
	 */
	protected static void updateJavascriptI18nProperties(Map<String, String> javascriptI18nFilenames) {
		if (!ExternalDevelopmentMode.isDeveloperMode()) {
			return;
		}
		for (Map.Entry<String, String> entry : javascriptI18nFilenames.entrySet()) {
			String filePath = ThemeResourceServlet.getServerFileLocation(entry.getValue());
			StringBuilder builder = new StringBuilder();
			try {
				InputStream inputStream = new FileInputStream(new File(filePath));
				JSONObject map = new JSONObject();
				for (String prop : BravelixFile.readInputStreamUTF8Lines(inputStream)) {
					map.put(prop, Confluence.getText(prop));
				}
				builder.append(entry.getKey()).append(".i18n.extend(").append(map.toString()).append(");")
						.append(BravelixString.lineSeparator());
				File scriptsFolder = new File(filePath).getParentFile();
				File i18nFile = new File(scriptsFolder, GENERATED_JAVASCRIPT_I18N_FILENAME);
				BravelixFile.writeFileUTF8("/* THIS FILE IS AUTO-GENERATED BY THEME PRESS. "
						+ "DO NOT EDIT. */" + BravelixString.lineSeparator() + builder.toString(), i18nFile);
			} catch (Exception ex) {
				BravelixLog.logError("Failed to read JavaScript I18n properties file for " + entry.getKey() + ": "
						+ entry.getValue(), ex);
			}
		}
	}
}
