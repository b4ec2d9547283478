/*
 * Exposes theme, page-design, licensing and rendering queries to page templates through one
 * injectable object. Its public methods are thin pass-throughs to static helpers such as
 * ThemePress, BravelixThemeSettings, ThemeProperties, PageWrapper and SpaceWrapper. Most page
 * queries come in pairs: one takes an AbstractPage, and the other takes a page id string, resolves
 * it with Confluence.getPageOrBlogPost and then runs the same lookup. Page-level settings are read
 * through the PageWrapper returned by pageWrapper, and most of those methods fall back to an empty
 * string, false, an empty list or null when no wrapper comes back. The only state the class holds
 * is the injected license manager, which the licensing and rendering calls pass on.
 */
package com.bravelix.themepress.support;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.WikiRenderException;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixMap;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.conditions.BravelixDeveloperLicenseCondition;
import com.bravelix.themepress.designer.ArchitectPageVisibility;
import com.bravelix.themepress.designer.PageDesignRestrictions;
import com.bravelix.themepress.designer.ThemeDesignerAccess;
import com.bravelix.themepress.designer.ThemePluginAccess;
import com.bravelix.themepress.html.RichLinkContent;
import com.bravelix.themepress.model.ArchitectPageManager;
import com.bravelix.themepress.model.BrowserTweakerCache;
import com.bravelix.themepress.model.PageWrapper;
import com.bravelix.themepress.model.SpaceWrapper;
import com.bravelix.themepress.module.ThemePressPluginModulePanel;
import com.bravelix.themepress.profiling.RenderPerformanceProfiling;
import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.settings.ThemeProperties;
import com.bravelix.themepress.util.ThemePress;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Registered as a named component, so the container builds it and supplies the license manager
 * through the constructor below.
 */
@Named
public class ThemePressVelocityBridge {
	/**
	 * License manager passed to ThemePress by isLicensed, isEvaluationLicense and
	 * renderCacheableArchitectPage. The constructor sets it once, and those methods read it
	 * through getPluginLicenseManager rather than through the field.
	 */
	protected PluginLicenseManager pluginLicenseManager;

	@Inject
	public ThemePressVelocityBridge(@ConfluenceImport PluginLicenseManager pluginLicenseManager) {
		this.pluginLicenseManager = pluginLicenseManager;
	}

	/**
	 * Delegates to ThemePress without a mobile flag. The three-argument overload below lets the
	 * caller decide whether phone versions of architect pages are included.
	 */
	public List<Page> architectPages(String anArchitectPageType,
		String spaceKey) {
		return ThemePress.architectPages(anArchitectPageType, spaceKey);

	}

	public List<Page> architectPages(String anArchitectPageType,
		String spaceKey, boolean includeMobilePhoneVersions) {
		return ThemePress.architectPages(anArchitectPageType, spaceKey,
			includeMobilePhoneVersions);
	}

	/**
	 * Asks the page's wrapper for the macros nested under the given column macro. A missing
	 * wrapper or a null column gives a new empty ArrayList, so callers can iterate without a null
	 * check, and each empty result is a separate list.
	 */
	public List<MacroDefinition> blockMacros(AbstractPage abstractPage,
		MacroDefinition columnMacro) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		if (wrapper == null || columnMacro == null) {
			return new ArrayList<MacroDefinition>();
		}

		return wrapper.blockMacros(columnMacro);
	}

	/**
	 * Resolves the page or blog post from its id string and asks its wrapper for the name of the
	 * block with the given id. With no wrapper the result is an empty string. Any XhtmlException
	 * raised during the lookup reaches the caller unchanged.
	 */
	public String blockName(String pageIdAsString, String blockId)
		throws XhtmlException {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? "" : wrapper.blockName(blockId);
	}

	/**
	 * Display settings like this one read a value from the PageWrapper and give an empty string
	 * when no wrapper is found, so a template can print the result without a null test.
	 */
	public String breadcrumbsDisplay(AbstractPage abstractPage) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? "" : wrapper.getBreadcrumbsDisplay();
	}

	/**
	 * Repeats the AbstractPage overload's logic inline instead of calling it. A change to the
	 * fallback value must therefore be made in both overloads to keep them giving the same answer.
	 */
	public String breadcrumbsDisplay(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? "" : wrapper.getBreadcrumbsDisplay();
	}

	/**
	 * The caching decision is a static check on PageWrapper that takes the page itself. No wrapper
	 * is built here, so this class supplies no null fallback for it.
	 */
	public boolean cacheRenderedPage(AbstractPage abstractPage) {
		return PageWrapper.cacheRenderedPage(abstractPage);
	}

	/**
	 * Routes through the AbstractPage overload, so both forms answer the same for the same page.
	 */
	public boolean cacheRenderedPage(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		return cacheRenderedPage(abstractPage);
	}

	public boolean canAdministerArchitectPages() {
		return ThemePress.canAdministerArchitectPages();
	}

	public boolean canBlockEditPage(AbstractPage abstractPage) {
		return ThemePress.canBlockEditPage(abstractPage);
	}

	/**
	 * Resolves the id and then asks ThemePress directly. It matches the AbstractPage form because
	 * both end in the same ThemePress call.
	 */
	public boolean canBlockEditPage(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		return ThemePress.canBlockEditPage(abstractPage);
	}

	/**
	 * Same shape as blockMacros, one level up: the wrapper lists the column macros under a layer
	 * macro, and a missing wrapper or layer gives a fresh empty list. Together with layerMacros
	 * and blockMacros, this lets a caller walk from layers to columns to blocks.
	 */
	public List<MacroDefinition> columnMacros(AbstractPage abstractPage,
		MacroDefinition layerMacro) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		if (wrapper == null || layerMacro == null) {
			return new ArrayList<MacroDefinition>();
		}

		return wrapper.columnMacros(layerMacro);
	}

	/**
	 * Empty string when no wrapper is found. Otherwise the wrapper's comments display setting is
	 * returned as text.
	 */
	public String commentsDisplay(AbstractPage abstractPage) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? "" : wrapper.getCommentsDisplay();
	}

	public String commentsDisplay(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? "" : wrapper.getCommentsDisplay();
	}

	public String contentContainerWidth(AbstractPage abstractPage) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? "" : wrapper.getContainerWidth();
	}

	public String contentContainerWidth(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? "" : wrapper.getContainerWidth();
	}

	/**
	 * Both ids are passed straight on, and BravelixThemeSettings builds the bundle for the media
	 * type. An ExecutionException from that build is not caught here.
	 */
	public String cssBundle(String mediaType, String pageIdAsString, String spaceKey)
		throws ExecutionException {
		return BravelixThemeSettings.cssBundle(mediaType, pageIdAsString, spaceKey);
	}

	/**
	 * Theme properties here are found from a page id and a space key together. The colour getters
	 * further down find them from a space key alone.
	 */
	public String cssFilesForAllMedia(String pageIdAsString, String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(pageIdAsString, spaceKey)
			.getCssFilesForAllMedia();
	}

	public String cssFilesForPrintMedia(String pageIdAsString, String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(pageIdAsString, spaceKey)
			.getCssFilesForPrintMedia();
	}

	/**
	 * Returns false when no wrapper is found, so label loading is not deferred unless the wrapper
	 * asks for it.
	 */
	public boolean deferLoadingLabels(AbstractPage abstractPage) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? false : wrapper.isDeferLoadingLabels();
	}

	public boolean deferLoadingLabels(String pageIdAsString) {
		return deferLoadingLabels(Confluence.getPageOrBlogPost(pageIdAsString));
	}

	/**
	 * The page is given as an id string, and ThemePress both resolves it and builds the title.
	 */
	public String descriptiveTitleForArchitectPage(String pageIdAsString) {
		return ThemePress.getDescriptiveTitleForArchitectPage(pageIdAsString);
	}

	/**
	 * Pure pass-through: ThemePress decides how the distance is counted and what comes back when
	 * the pages are not related.
	 */
	public int distanceBetween(Page ancestorPage, Page descendantPage) {
		return ThemePress.distanceBetween(ancestorPage, descendantPage);
	}

	/**
	 * The do-not flags below all default to false without a wrapper. That leaves the behaviour
	 * they would switch off in place.
	 */
	public boolean doNotAddFakeLayer(AbstractPage abstractPage) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? false : wrapper.getDoNotAddFakeLayer();
	}

	public boolean doNotAddFakeLayer(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		return doNotAddFakeLayer(abstractPage);
	}

	public boolean doNotCacheRenderedPage(AbstractPage abstractPage) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? false : wrapper.getDoNotCacheRenderedPage();
	}

	public boolean doNotCacheRenderedPage(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		return doNotCacheRenderedPage(abstractPage);
	}

	public boolean doNotConvertForMobile(AbstractPage abstractPage) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? false : wrapper.getDoNotConvertForMobile();
	}

	public boolean doNotConvertForMobile(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		return doNotConvertForMobile(abstractPage);
	}

	/**
	 * Theme-name methods like this one read ThemeProperties for a named theme directly. The
	 * space-key methods instead go through BravelixThemeSettings to reach the theme the space
	 * uses. This setting comes back as text, not as a boolean.
	 */
	public String headerAllowedFor(String themeName) {
		return ThemeProperties.getThemeProperties(themeName).headerAllowedFor();
	}

	/**
	 * Boolean companion to headerAllowedFor, read from the same theme's properties.
	 */
	public boolean headerAllowedForAnonymous(String themeName) {
		return ThemeProperties.getThemeProperties(themeName)
			.headerAllowedForAnonymous();
	}

	/**
	 * Looks up module panels by app key. getThemePressPluginModuleAppKeys below supplies the map
	 * of app keys.
	 */
	public List<ThemePressPluginModulePanel> getThemePressPluginModulePanels(
		String appKey) {
		return BravelixThemeSettings.getThemePressPluginModulePanels(appKey);
	}

	public BravelixMap<String, String> getThemePressPluginModuleAppKeys() {
		return ThemePress.getThemePressPluginModuleAppKeys();
	}

	/**
	 * Any WikiRenderException from ThemePress passes through unchanged.
	 */
	public Page getArchitectHomePage() throws WikiRenderException {
		return ThemePress.getArchitectHomePage();
	}

	/**
	 * Pairs a page with an architect page title. BravelixThemeSettings decides the resulting name.
	 */
	public String getArchitectPageName(AbstractPage abstractPage,
		String architectPageTitle) {
		return BravelixThemeSettings.getArchitectPageName(abstractPage, architectPageTitle);
	}

	public List<String> getArchitectPageSpaceCategories(AbstractPage abstractPage) {
		return ArchitectPageVisibility.architectPageSpaceCategories(abstractPage);
	}

	public BravelixList<String> getArchitectTabAccessGroups(String spaceKey) {
		return ThemeDesignerAccess.architectTabAccessGroups(spaceKey);
	}

	public String getArchitectTypeForArchitectPage(AbstractPage abstractPage) {
		return ThemePress.getArchitectTypeForArchitectPage(abstractPage);
	}

	/**
	 * Returns the canvas background colour configured for the space's theme.
	 * getBackgroundColorValue below prefers a separate value setting and falls back to this one.
	 */
	public String getBackgroundColor(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey).getCanvasBackgroundColor();
	}

	/**
	 * Tries three sources in order: the canvas background colour value, then the canvas background
	 * colour, then the literal whiteColor. For example, if the value fails BravelixString.isSet
	 * but the colour passes, the colour is returned. If both fail, whiteColor is returned.
	 */
	public String getBackgroundColorValue(String spaceKey) {
		String backgroundColorValue = BravelixThemeSettings
			.getThemeProperties(spaceKey).getCanvasBackgroundColorValue();
		if (!BravelixString.isSet(backgroundColorValue)) {
			// The fallback repeats the getThemeProperties lookup for the space rather than reusing
			// the first result.
			backgroundColorValue = BravelixThemeSettings
				.getThemeProperties(spaceKey).getCanvasBackgroundColor();
		}
		// This second isSet check catches a space whose colour setting is also unset, so the
		// method always returns a non-null string.
		return (BravelixString.isSet(backgroundColorValue)) ? backgroundColorValue
			: "whiteColor";
	}

	/**
	 * The banner, header, footer, menu and space layout lookups share one pattern. The space key
	 * is turned into a Space, BravelixThemeSettings gives the architect page title configured for
	 * it, and ThemePress fetches that page by title.
	 */
	public Page getBanner(String spaceKey) {
		return ThemePress.getArchitectPage(BravelixThemeSettings
			.getBannerPageTitle(Confluence.getSpace(spaceKey)));
	}

	/**
	 * Reads the browser tweaker for a theme from BrowserTweakerCache. An ExecutionException from
	 * the cache reaches the caller.
	 */
	public String getBrowserTweaker(String themeName) throws ExecutionException {
		return BrowserTweakerCache.getTweaker(themeName);
	}

	public String getColorName(String color, String themeName) {
		return ThemeProperties.getThemeProperties(themeName).getColorName(color);
	}

	public String getDarkColor(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey).getDarkColor();
	}

	public String getDarkGrayColor(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey).getDarkGrayColor();
	}

	/**
	 * Returns null rather than throwing when the page has no wrapper. Otherwise the wrapper names
	 * the desktop version of the page.
	 */
	public Page getDesktopVersion(Page aPage) {
		PageWrapper wrapper = pageWrapper(aPage);
		return (wrapper == null) ? null : wrapper.getDesktopVersion();
	}

	/**
	 * The getDefault pairs return either a default architect page or its title from
	 * BravelixThemeSettings. They take no space argument, so nothing passed in here can change the
	 * result.
	 */
	public Page getDefaultBanner() {
		return BravelixThemeSettings.getDefaultBanner();
	}

	public String getDefaultBannerTitle() {
		return BravelixThemeSettings.getDefaultBannerTitle();
	}

	public Page getDefaultFooter() {
		return BravelixThemeSettings.getDefaultFooter();
	}

	public String getDefaultFooterTitle() {
		return BravelixThemeSettings.getDefaultFooterTitle();
	}

	public Page getDefaultHeader() {
		return BravelixThemeSettings.getDefaultHeader();
	}

	public String getDefaultHeaderTitle() {
		return BravelixThemeSettings.getDefaultHeaderTitle();
	}

	public Page getDefaultLayout() {
		return BravelixThemeSettings.getDefaultLayout();
	}

	public String getDefaultLayoutTitle() {
		return BravelixThemeSettings.getDefaultLayoutTitle();
	}

	public Page getDefaultMenu() {
		return BravelixThemeSettings.getDefaultMenu();
	}

	public String getDefaultMenuTitle() {
		return BravelixThemeSettings.getDefaultMenuTitle();
	}

	public String getDefaultThemeName() {
		return BravelixThemeSettings.getDefaultThemeName();
	}

	/**
	 * Empty string when no wrapper is found. Otherwise the wrapper builds the architect page title
	 * in displayable form.
	 */
	public String getDisplayableArchitectPageTitle(AbstractPage aPage) {
		PageWrapper wrapper = pageWrapper(aPage);
		return (wrapper == null) ? "" : wrapper.displayableArchitectPageTitle();
	}

	public String getExternalDeveloperLocation() {
		return ExternalDevelopmentModeSettings.getExternalLocation();
	}

	public String getFontsComId(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey).getFontsComId();
	}

	public Page getFooter(String spaceKey) {
		return ThemePress.getArchitectPage(BravelixThemeSettings
			.getFooterPageTitle(Confluence.getSpace(spaceKey)));
	}

	public Page getHeader(String spaceKey) {
		return ThemePress.getArchitectPage(BravelixThemeSettings
			.getHeaderPageTitle(Confluence.getSpace(spaceKey)));
	}

	public Page getLayout(AbstractPage abstractPage) {
		return PageWrapper.getLayout(abstractPage);
	}

	/**
	 * Passes null where a page would go, so only the space is supplied when picking the layout
	 * title. getLayout(AbstractPage) instead lets PageWrapper choose the layout for one specific
	 * page.
	 */
	public Page getLayout(String spaceKey) {
		return ThemePress.getArchitectPage(BravelixThemeSettings.getLayoutPageTitle(null,
			Confluence.getSpace(spaceKey)));
	}

	/**
	 * Same as getLayout(AbstractPage) after resolving the id. It needs a separate name because
	 * getLayout(String) already takes a space key.
	 */
	public Page getLayoutForPageId(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		return PageWrapper.getLayout(abstractPage);
	}

	public String getLightColor(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey).getLightColor();
	}

	public String getLightGrayColor(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey).getLightGrayColor();
	}

	public String getLogo(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey).getLogo();
	}

	public String getLogoTargetSpace(String spaceKey) {
		return BravelixThemeSettings.getLogoTargetSpace(spaceKey);
	}

	public Page getMenu(String spaceKey) {
		return ThemePress.getArchitectPage(BravelixThemeSettings
			.getMenuPageTitle(Confluence.getSpace(spaceKey)));
	}

	/**
	 * Uses a fixed architect page title instead of one derived from a space, so every caller gets
	 * the same page.
	 */
	public Page getMobileSiteMenu() {
		return ThemePress
			.getArchitectPage(".bravelix.header.Mobile Site Menu");
	}

	/**
	 * Returns the named font-family variables of the space's theme. IOException and
	 * ExecutionException from loading them are passed on.
	 */
	public Map<String, String> getNamedFonts(String spaceKey) throws IOException,
		ExecutionException {
		return BravelixThemeSettings.getThemeProperties(spaceKey)
			.getNamedFontFamilyVariables();
	}

	public String getMediumColor(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey).getMediumColor();
	}

	public String getMediumGrayColor(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey).getMediumGrayColor();
	}

	public List<String> getMissingArchitectPageNames() {
		return BravelixThemeSettings.getMissingArchitectPageNames();
	}

	public List<String> getMissingThemeNames() {
		return BravelixThemeSettings.getMissingThemeNames();
	}

	/**
	 * Static lookup on PageWrapper with the page itself. Unlike getDesktopVersion, no wrapper null
	 * check happens in this class.
	 */
	public Page getMobilePhoneVersion(Page aPage) {
		return PageWrapper.getMobilePhoneVersion(aPage);
	}

	/**
	 * Navigator width, like the colour and logo getters around it, is a property of the theme that
	 * the space resolves to.
	 */
	public String getNavigatorWidth(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey).getNavigatorWidth();
	}

	public BravelixList<String> getPageTabAccessGroups(String spaceKey) {
		return ThemeDesignerAccess.pageTabAccessGroups(spaceKey);
	}

	public String getPrimaryColor(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey).getPrimaryColor();
	}

	public String getProductVersion() {
		return ThemePress.getProductVersion();
	}

	public String getSecondaryColor(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey).getSecondaryColor();
	}

	/**
	 * The six space logo size, margin and position getters are answered by BravelixThemeSettings
	 * from the space key alone, without reading ThemeProperties here.
	 */
	public String getSpaceLogoHeight(String spaceKey) {
		return BravelixThemeSettings.getSpaceLogoHeight(spaceKey);
	}

	public String getSpaceLogoHorizontalMargin(String spaceKey) {
		return BravelixThemeSettings.getSpaceLogoHorizontalMargin(spaceKey);
	}

	public String getSpaceLogoHorizontalPosition(String spaceKey) {
		return BravelixThemeSettings.getSpaceLogoHorizontalPosition(spaceKey);
	}

	public String getSpaceLogoVerticalMargin(String spaceKey) {
		return BravelixThemeSettings.getSpaceLogoVerticalMargin(spaceKey);
	}

	public String getSpaceLogoVerticalPosition(String spaceKey) {
		return BravelixThemeSettings.getSpaceLogoVerticalPosition(spaceKey);
	}

	public String getSpaceLogoWidth(String spaceKey) {
		return BravelixThemeSettings.getSpaceLogoWidth(spaceKey);
	}

	public String getStylesheetLinks(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey).getStylesheetLinks();
	}

	public String getTertiaryColor(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey).getTertiaryColor();
	}

	/**
	 * Returns ThemePlugin's permitted themes list, so the result holds only the themes that list
	 * contains.
	 */
	public List<String> getThemeNames() {
		return ThemePlugin.getPermittedThemes();
	}

	public Space getThemePressDefaultSpace() {
		return ThemePress.getThemePressDefaultSpace();
	}

	public Space getThemePressDemoSpace() {
		return ThemePress.getThemePressDemoSpace();
	}

	/**
	 * Returns the literal key without any lookup, so the answer is the same whether or not such a
	 * space exists.
	 */
	public String getThemePressDefaultSpaceKey() {
		return "themepressdefault";
	}

	public Space getThemePressSplashDemoSpace() {
		return ThemePress.getThemePressSplashDemoSpace();
	}

	public Space getThemePressVanillaDemoSpace() {
		return ThemePress.getThemePressVanillaDemoSpace();
	}

	public String getThemeResourcePath() {
		return ThemePress.getThemeResourcePath();
	}

	/**
	 * Theme access groups are keyed by theme name. The tab access groups above are keyed by space
	 * key, and themeTabAccessGroups below takes no key at all.
	 */
	public BravelixList<String> getThemeAccessGroups(String themeName) {
		return ThemePluginAccess.themeAccessGroups(themeName);
	}

	public BravelixList<String> getThemeTabAccessGroups() {
		return ThemeDesignerAccess.themeTabAccessGroups();
	}

	/**
	 * Lets templates reach the injected manager, and gives the licensing methods below one place
	 * to read it from.
	 */
	public PluginLicenseManager getPluginLicenseManager() {
		return pluginLicenseManager;
	}

	/**
	 * Builds a RichLinkContent object for the URL. The renderRichLink methods further down return
	 * rendered text instead.
	 */
	public RichLinkContent richLinkContent(String url) {
		return RichLinkContent.get(url);
	}

	public String getTypeKitId(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey).getTypeKitId();
	}

	public String getTypographyKey(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey).getTypographyKey();
	}

	public String getWhiteColor(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey).getWhiteColor();
	}

	/**
	 * The analytics and tag manager ids are read per theme name, not per space.
	 */
	public String googleAnalyticsGID(String themeName) {
		return ThemeProperties.getThemeProperties(themeName).getGoogleAnalyticsGID();
	}

	public String googleAnalyticsID(String themeName) {
		return ThemeProperties.getThemeProperties(themeName).getGoogleAnalyticsID();
	}

	public String googleTagManagerID(String themeName) {
		return ThemeProperties.getThemeProperties(themeName).getGoogleTagManagerID();
	}

	/**
	 * The architect tab check is per space and the page tab check takes a page id. The theme tab
	 * check further down takes no argument.
	 */
	public boolean hasArchitectTabAccess(String spaceKey) {
		return ThemeDesignerAccess.hasArchitectTabAccess(spaceKey);
	}

	/**
	 * False when no wrapper is found. Otherwise true only if the wrapper reports layer macros on
	 * the page.
	 */
	public boolean hasLayers(AbstractPage abstractPage) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? false : wrapper.hasLayerMacros();
	}

	public boolean hasLayers(String pageIdAsString) {
		return hasLayers(Confluence.getPageOrBlogPost(pageIdAsString));
	}

	public boolean hasPageTabAccess(String pageIdAsString) {
		return ThemeDesignerAccess.hasPageTabAccess(pageIdAsString);
	}

	public boolean hasLogo(String spaceKey) {
		return ThemePress.hasLogo(spaceKey);
	}

	/**
	 * Resolves the page before asking ThemePress. There is no AbstractPage overload for this
	 * check.
	 */
	public boolean hasTeamCalendars(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		return ThemePress.hasTeamCalendars(abstractPage);
	}

	public boolean hasThemeAccess(String themeName) {
		return ThemePluginAccess.hasThemeAccess(themeName);
	}

	public boolean hasThemeTabAccess() {
		return ThemeDesignerAccess.hasThemeTabAccess();
	}

	/**
	 * Whether comments are hidden from anonymous users is a theme property looked up from the
	 * page. Pages whose theme properties differ can therefore answer differently.
	 */
	public boolean hideCommentsForAnonymous(AbstractPage abstractPage) {
		return BravelixThemeSettings.getThemeProperties(abstractPage)
			.shouldHideCommentsForAnonymous();
	}

	public boolean hideLabelsForAnonymous(AbstractPage abstractPage) {
		return BravelixThemeSettings.getThemeProperties(abstractPage)
			.shouldHideLabelsForAnonymous();
	}

	public boolean ignoreSections(AbstractPage abstractPage) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? false : wrapper.isIgnoreSections();
	}

	public boolean ignoreSections(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? false : wrapper.isIgnoreSections();
	}

	/**
	 * Works in two steps: BravelixThemeSettings gives the space's theme name, then ThemePlugin
	 * lists the images for that theme.
	 */
	public List<String> imageNames(String spaceKey) {
		return ThemePlugin.getImageNames(BravelixThemeSettings.getThemeName(spaceKey));
	}

	/**
	 * Clears ThemePress caches only when didDevelopmentFilesChange reports a change for the theme.
	 * When it reports none, nothing is reset.
	 */
	public void initializeDevelopmentMode(String themeName) {
		if (ThemePress.didDevelopmentFilesChange(themeName)) {
			ThemePress.resetCaches();
		}
	}

	public boolean isArchitectPage(AbstractPage abstractPage) {
		return ThemePress.isArchitectPage(abstractPage);
	}

	public boolean isArchitectPage(String pageIdAsString) {
		return isArchitectPage(Confluence.getPageOrBlogPost(pageIdAsString));
	}

	public boolean isBannerPage(AbstractPage abstractPage) {
		return ThemePress.isBannerPage(abstractPage);
	}

	public boolean isThemePress3Enabled() {
		return ThemePress.isThemePress3Enabled();
	}

	public boolean isThemePress(String spaceKey) {
		return ThemePress.isThemePress(spaceKey);
	}

	/**
	 * Makes the same call as isVersionAtLeast further down. Both names reach
	 * ThemePress.isVersionAtLeast and give identical answers.
	 */
	public boolean isThemePressVersionAtLeast(String versionString) {
		return ThemePress.isVersionAtLeast(versionString);
	}

	public boolean relocateToolbarForTheme(String themeName) {
		return ThemeProperties.getThemeProperties(themeName).shouldRelocateToolbar();
	}

	public boolean isBuiltInTheme(String themeName) {
		return ThemePlugin.isBuiltInTheme(themeName);
	}

	public boolean isDarkFeatureEnabled(String darkFeatureKey) {
		return ThemePress.isDarkFeatureEnabled(darkFeatureKey);
	}

	public boolean isDarkFeaturesEnabled() {
		return ThemePress.isDarkFeaturesEnabled();
	}

	/**
	 * The isDefault checks ask ArchitectPageManager whether the given page is the default banner,
	 * blog layout, footer, header, layout or menu.
	 */
	public boolean isDefaultBanner(Page aPage) {
		return ArchitectPageManager.isDefaultBanner(aPage);
	}

	public boolean isDefaultBlogLayout(Page aPage) {
		return ArchitectPageManager.isDefaultBlogLayout(aPage);
	}

	public boolean isDefaultFooter(Page aPage) {
		return ArchitectPageManager.isDefaultFooter(aPage);
	}

	public boolean isDefaultHeader(Page aPage) {
		return ArchitectPageManager.isDefaultHeader(aPage);
	}

	public boolean isDefaultLayout(Page aPage) {
		return ArchitectPageManager.isDefaultLayout(aPage);
	}

	public boolean isDefaultMenu(Page aPage) {
		return ArchitectPageManager.isDefaultMenu(aPage);
	}

	/**
	 * Takes both a space key and a page id and leaves the decision to ThemePress.
	 */
	public boolean isDesignerEnabled(String spaceKey, String pageIdAsString) {
		return ThemePress.isDesignerEnabled(spaceKey, pageIdAsString);
	}

	/**
	 * Uses the developer licence condition's static check rather than the injected license
	 * manager.
	 */
	public boolean isDeveloperLicense() {
		return BravelixDeveloperLicenseCondition.validDeveloperLicense();
	}

	public boolean isFrame(AbstractPage abstractPage) {
		return ThemePress.isFrame(abstractPage);
	}

	public boolean isFrame(String pageIdAsString) {
		return isFrame(Confluence.getPageOrBlogPost(pageIdAsString));
	}

	public boolean isGrid(AbstractPage abstractPage) {
		return ThemePress.isGrid(abstractPage);
	}

	public boolean isGrid(String pageIdAsString) {
		return isGrid(Confluence.getPageOrBlogPost(pageIdAsString));
	}

	/**
	 * Passes the manager through getPluginLicenseManager rather than the field. A subclass that
	 * overrides the getter therefore changes what is checked here and in isLicensed.
	 */
	public boolean isEvaluationLicense() {
		return ThemePress.isEvaluationLicense(getPluginLicenseManager());
	}

	public boolean isFooterPage(AbstractPage abstractPage) {
		return ThemePress.isFooterPage(abstractPage);
	}

	public boolean isFooterPage(String pageIdAsString) {
		return isFooterPage(Confluence.getPageOrBlogPost(pageIdAsString));
	}

	public boolean isHeaderPage(AbstractPage abstractPage) {
		return ThemePress.isHeaderPage(abstractPage);
	}

	public boolean isHeaderPage(String pageIdAsString) {
		return isHeaderPage(Confluence.getPageOrBlogPost(pageIdAsString));
	}

	public boolean isLayoutPage(AbstractPage abstractPage) {
		return ThemePress.isLayoutPage(abstractPage);
	}

	public boolean isLayoutPage(String pageIdAsString) {
		return isLayoutPage(Confluence.getPageOrBlogPost(pageIdAsString));
	}

	public boolean isLicensed() {
		return ThemePress.isLicensed(getPluginLicenseManager());
	}

	public boolean isMenuPage(AbstractPage abstractPage) {
		return ThemePress.isMenuPage(abstractPage);
	}

	public boolean isMenuPage(String pageIdAsString) {
		return isMenuPage(Confluence.getPageOrBlogPost(pageIdAsString));
	}

	public boolean isMobilePhonePage(AbstractPage abstractPage) {
		return ThemePress.isMobilePhonePage(abstractPage);
	}

	public boolean isMobilePhoneTitle(String pageTitle) {
		return ThemePress.isMobilePhoneTitle(pageTitle);
	}

	public boolean isSearchBoxInHeader(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey).isSearchBoxInHeader();
	}

	public boolean isStickyHeader(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey).isStickyHeader();
	}

	public boolean isThemePressSiteTheme() {
		return ThemePress.isThemePressSiteTheme();
	}

	/**
	 * SpaceWrapper.get runs before the ThemePress check. Because && short-circuits,
	 * isUsingDefaultBanner is consulted only for ThemePress spaces, and any other space answers
	 * false. The next three methods follow the same shape.
	 */
	public boolean isUsingDefaultBanner(String spaceKey) {
		SpaceWrapper spaceWrapper = SpaceWrapper.get(spaceKey);
		return (ThemePress.isThemePress(spaceKey) && spaceWrapper.isUsingDefaultBanner());
	}

	public boolean isUsingDefaultMenu(String spaceKey) {
		SpaceWrapper spaceWrapper = SpaceWrapper.get(spaceKey);
		return (ThemePress.isThemePress(spaceKey) && spaceWrapper.isUsingDefaultMenu());
	}

	public boolean isUsingDefaultHeader(String spaceKey) {
		SpaceWrapper spaceWrapper = SpaceWrapper.get(spaceKey);
		return (ThemePress.isThemePress(spaceKey) && spaceWrapper.isUsingDefaultHeader());
	}

	public boolean isUsingDefaultLayout(String spaceKey) {
		SpaceWrapper spaceWrapper = SpaceWrapper.get(spaceKey);
		return (ThemePress.isThemePress(spaceKey) && spaceWrapper.isUsingDefaultLayout());
	}

	public boolean isUsingDefaultFooter(String spaceKey) {
		SpaceWrapper spaceWrapper = SpaceWrapper.get(spaceKey);
		return (ThemePress.isThemePress(spaceKey) && spaceWrapper.isUsingDefaultFooter());
	}

	/**
	 * Here SpaceWrapper.get sits to the right of &&, so it is reached only when the space is a
	 * ThemePress space.
	 */
	public boolean isUsingDefaultTheme(String spaceKey) {
		return (ThemePress.isThemePress(spaceKey))
			&& SpaceWrapper.get(spaceKey).isUsingDefaultTheme();
	}

	/**
	 * Calls PageWrapper.get directly instead of going through pageWrapper, and supplies no
	 * fallback value of its own.
	 */
	public boolean isUsingFrame(AbstractPage abstractPage) {
		PageWrapper pageWrapper = PageWrapper.get(abstractPage);
		return pageWrapper.isUsingFrame();
	}

	public boolean isUsingGrid(AbstractPage abstractPage) {
		PageWrapper pageWrapper = PageWrapper.get(abstractPage);
		return pageWrapper.isUsingGrid();
	}

	public boolean isUsingGrid(String pageIdAsString) {
		return isUsingGrid(Confluence.getPageOrBlogPost(pageIdAsString));
	}

	public boolean isVersionAtLeast(String versionString) {
		return ThemePress.isVersionAtLeast(versionString);
	}

	/**
	 * Passes both flags to BravelixThemeSettings unchanged, and that class assembles the bundle.
	 * An ExecutionException is not caught.
	 */
	public String javaScriptBundle(String pageIdAsString, String spaceKey,
		boolean customCode, boolean skipDesignerSupport) throws ExecutionException {
		return BravelixThemeSettings.javaScriptBundle(pageIdAsString, spaceKey,
			customCode, skipDesignerSupport);
	}

	/**
	 * Top of the layer, column and block chain. Returns a fresh empty list when no wrapper is
	 * found, otherwise the wrapper's layer macros.
	 */
	public List<MacroDefinition> layerMacros(AbstractPage abstractPage) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? new ArrayList<MacroDefinition>() : wrapper
			.getLayerMacros();
	}

	public String likesAndLabelsDisplay(AbstractPage abstractPage) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? "" : wrapper.getLikesAndLabelsDisplay();
	}

	public String likesAndLabelsDisplay(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? "" : wrapper.getLikesAndLabelsDisplay();
	}

	/**
	 * Logo, logo height and logo width are read per theme name. getLogo further up reads the logo
	 * through the space's theme instead.
	 */
	public String logoForTheme(String themeName) {
		return ThemeProperties.getThemeProperties(themeName).getLogo();
	}

	public String logoHeightForTheme(String themeName) {
		return ThemeProperties.getThemeProperties(themeName).getLogoHeight();
	}

	public String logoWidthForTheme(String themeName) {
		return ThemeProperties.getThemeProperties(themeName).getLogoWidth();
	}

	public String metadataBannerDisplay(AbstractPage abstractPage) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? "" : wrapper.getMetadataBannerDisplay();
	}

	public String metadataBannerDisplay(String pageIdAsString) {
		return metadataBannerDisplay(Confluence.getPageOrBlogPost(pageIdAsString));
	}

	/**
	 * The three meta property pairs read title, description and image for page metadata from the
	 * wrapper. Each gives an empty string when no wrapper is found.
	 */
	public String metaPropertyDescription(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? "" : wrapper.metaPropertyDescription();
	}

	public String metaPropertyDescription(AbstractPage abstractPage) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? "" : wrapper.metaPropertyDescription();
	}

	public String metaPropertyImage(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? "" : wrapper.metaPropertyImage();
	}

	public String metaPropertyImage(AbstractPage abstractPage) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? "" : wrapper.metaPropertyImage();
	}

	public String metaPropertyTitle(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? "" : wrapper.metaPropertyTitle();
	}

	public String metaPropertyTitle(AbstractPage abstractPage) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? "" : wrapper.metaPropertyTitle();
	}

	/**
	 * False when no wrapper is found. Otherwise the wrapper decides whether the menu has more than
	 * one level.
	 */
	public boolean multiLevelMenu(AbstractPage abstractPage) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? false : wrapper.getMultiLevelMenu();
	}

	public boolean multiLevelMenu(String pageIdAsString) {
		return multiLevelMenu(Confluence.getPageOrBlogPost(pageIdAsString));
	}

	/**
	 * This flag has only an AbstractPage form. It is false when no wrapper is found.
	 */
	public boolean overridesLayout(AbstractPage abstractPage) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? false : wrapper.getOverridesLayout();
	}

	/**
	 * The pageExtra space methods ask SpaceWrapper for the space's own banner, footer, header or
	 * menu page. The ForPage variants let SpaceWrapper choose per page.
	 */
	public Page pageExtraBanner(String spaceKey) {
		return SpaceWrapper.get(spaceKey).getBanner();
	}

	public Page pageExtraFooter(String spaceKey) {
		return SpaceWrapper.get(spaceKey).getFooter();
	}

	/**
	 * The space is taken from the resolved page itself, so the caller passes only the page id.
	 * SpaceWrapper then picks the footer that applies to that page.
	 */
	public Page pageExtraFooterForPage(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		return SpaceWrapper.get(Confluence.getSpace(abstractPage))
			.getFooterForPage(abstractPage);
	}

	public Page pageExtraHeader(String spaceKey) {
		return SpaceWrapper.get(spaceKey).getHeader();
	}

	public Page pageExtraHeaderForPage(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		return SpaceWrapper.get(Confluence.getSpace(abstractPage))
			.getHeaderForPage(abstractPage);
	}

	public Page pageExtraMenu(String spaceKey) {
		return SpaceWrapper.get(spaceKey).getMenu();
	}

	public Page pageExtraMenuForPage(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		return SpaceWrapper.get(Confluence.getSpace(abstractPage)).getMenuForPage(
			abstractPage);
	}

	public String pageInfoDisplay(AbstractPage abstractPage) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? "" : wrapper.getPageInfoDisplay();
	}

	public String pageInfoDisplay(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? "" : wrapper.getPageInfoDisplay();
	}

	/**
	 * Frame and layout restriction lists and the restrictPageDesigns flag are all answered per
	 * Space object by PageDesignRestrictions.
	 */
	public BravelixList<String> pageFrameRestrictionList(Space space) {
		return PageDesignRestrictions.pageFrameRestrictionList(space);
	}

	public BravelixList<String> pageLayoutRestrictionList(Space space) {
		return PageDesignRestrictions.pageLayoutRestrictionList(space);
	}

	public List<AbstractPage> pagesUsingLayout(Page layoutPage) {
		return ArchitectPageManager.pagesUsingLayout(layoutPage);
	}

	public String pageTitleDisplay(AbstractPage abstractPage) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? "" : wrapper.getPageTitleDisplay();
	}

	public String pageTitleDisplay(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? "" : wrapper.getPageTitleDisplay();
	}

	public String pageTitleWithDocumentIdentifier(Page page) {
		return ThemePress.pageTitleWithDocumentIdentifier(page);
	}

	/**
	 * Central lookup used by most page methods above. It returns whatever PageWrapper.get gives,
	 * including null, which is why those callers test the result.
	 */
	public PageWrapper pageWrapper(AbstractPage abstractPage) {
		return PageWrapper.get(abstractPage);
	}

	/**
	 * Hands the id string to PageWrapper.get directly instead of resolving it through
	 * Confluence.getPageOrBlogPost first.
	 */
	public PageWrapper pageWrapper(String pageIdAsString) {
		return PageWrapper.get(pageIdAsString);
	}

	public boolean presentationMode(AbstractPage abstractPage) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? false : wrapper.isPresentationMode();
	}

	public boolean presentationMode(String pageIdAsString) {
		return presentationMode(Confluence.getPageOrBlogPost(pageIdAsString));
	}

	/**
	 * The architect page arrives as an object, but the page being viewed arrives as an id and is
	 * resolved here. Both pages and the license manager go to ThemePress, which produces the
	 * rendered text.
	 */
	public String renderCacheableArchitectPage(Page aPage,
		String viewingPageIdAsString) {
		AbstractPage viewingPage = Confluence.getPageOrBlogPost(viewingPageIdAsString);
		return ThemePress.renderCacheableArchitectPage(aPage, viewingPage,
			getPluginLicenseManager());
	}

	/**
	 * Passes false for ignoreThumbnails, so thumbnails are not ignored by this overload.
	 */
	public String renderRichLink(AbstractPage abstractPage) {
		return RichLinkContent.render(abstractPage, false);
	}

	public String renderRichLink(AbstractPage abstractPage, boolean ignoreThumbnails) {
		return RichLinkContent.render(abstractPage, ignoreThumbnails);
	}

	/**
	 * The string overloads let templates pass flag text. BravelixBoolean converts that text to a
	 * boolean before the call.
	 */
	public String renderRichLink(AbstractPage abstractPage, String ignoreThumbnails) {
		return RichLinkContent.render(abstractPage, BravelixBoolean
			.booleanValue(ignoreThumbnails));
	}

	/**
	 * Unlike the page form, the flagless attachment form calls the one-argument render. Its
	 * default is therefore set inside RichLinkContent, not here.
	 */
	public String renderRichLink(Attachment attachment) {
		return RichLinkContent.render(attachment);
	}

	public String renderRichLink(Attachment attachment, boolean ignoreThumbnails) {
		return RichLinkContent.render(attachment, ignoreThumbnails);
	}

	public String renderRichLink(Attachment attachment, String ignoreThumbnails) {
		return RichLinkContent.render(attachment, BravelixBoolean
			.booleanValue(ignoreThumbnails));
	}

	/**
	 * Like the attachment form, this leaves the thumbnail default to RichLinkContent's
	 * one-argument render.
	 */
	public String renderRichLink(String url) {
		return RichLinkContent.render(url);
	}

	public String renderRichLink(String url, boolean ignoreThumbnails) {
		return RichLinkContent.render(url, ignoreThumbnails);
	}

	public String renderRichLink(String url, String ignoreThumbnails) {
		return RichLinkContent
			.render(url, BravelixBoolean.booleanValue(ignoreThumbnails));
	}

	public boolean restrictPageDesigns(Space space) {
		return PageDesignRestrictions.restrictPageDesigns(space);
	}

	/**
	 * Declares throws Exception, so callers must handle any checked exception ThemePress raises
	 * while producing the map of rendered top and bottom layout layers.
	 */
	public Map<String, String> renderedTopAndBottomLayoutLayers(AbstractPage abstractPage)
		throws Exception {
		return ThemePress.renderedTopAndBottomLayoutLayers(abstractPage);
	}

	/**
	 * False when no wrapper is found. The id overload below goes through this method.
	 */
	public boolean renderInPageContext(AbstractPage abstractPage) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? false : wrapper.getRenderInPageContext();
	}

	public boolean renderInPageContext(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		return renderInPageContext(abstractPage);
	}

	/**
	 * Both automaticLayout overloads spell out the wrapper check. The id form does not call this
	 * one, so the two must be changed together.
	 */
	public boolean automaticLayout(AbstractPage abstractPage) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? false : wrapper.isAutomaticLayout();
	}

	public boolean automaticLayout(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? false : wrapper.isAutomaticLayout();
	}

	/**
	 * Link behaviour flags come from the theme properties found for the page, not from the page
	 * wrapper.
	 */
	public boolean shouldFlagAncestorLinks(AbstractPage aPage) {
		return BravelixThemeSettings.getThemeProperties(aPage).shouldFlagAncestorLinks();
	}

	public boolean shouldOpenNewWindowForOutsideLinks(AbstractPage aPage) {
		return BravelixThemeSettings.getThemeProperties(aPage)
			.shouldOpenNewWindowForOutsideLinks();
	}

	/**
	 * Answered by ThemePress as a boolean. showHeaderByDefault below reads a text value from
	 * ThemeProperties for the same theme name.
	 */
	public boolean showConfluenceHeader(String themeName) {
		return ThemePress.getShowConfluenceHeader(themeName);
	}

	public String showHeaderByDefault(String themeName) {
		return ThemeProperties.getThemeProperties(themeName).showHeaderByDefault();
	}

	/**
	 * Empty string when no wrapper is found. Otherwise the wrapper's sidebar display setting is
	 * returned.
	 */
	public String sidebarDisplay(AbstractPage abstractPage) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? "" : wrapper.getSidebarDisplay();
	}

	public String sidebarDisplay(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? "" : wrapper.getSidebarDisplay();
	}

	/**
	 * Both override logo getters read SpaceWrapper for the space. One returns the attachment and
	 * the other a URL string.
	 */
	public Attachment spaceOverrideLogo(String spaceKey) {
		return SpaceWrapper.get(spaceKey).getSpaceOverrideLogo();
	}

	public String spaceOverrideLogoURL(String spaceKey) {
		return SpaceWrapper.get(spaceKey).getSpaceOverrideLogoURL();
	}

	/**
	 * Lists spaces that use the given architect page, and pagesUsingLayout above lists pages for a
	 * layout page.
	 */
	public List<Space> spacesUsingArchitectPage(Page layoutPage) {
		return ArchitectPageManager.spacesUsingArchitectPage(layoutPage);
	}

	/**
	 * Call startTimestamp first and keep the Calendar it returns, then pass that Calendar to
	 * stopTimestamp as its start argument.
	 */
	public Calendar startTimestamp(String aMessage) {
		return RenderPerformanceProfiling.startTimer(aMessage);
	}

	public void stopTimestamp(String aMessage, Calendar start) {
		RenderPerformanceProfiling.stopTimer(aMessage, start);
	}

	/**
	 * Reads the theme name through SpaceWrapper for the space. themeNameSetting below reads
	 * getThemeNameSetting, a separate getter on the same wrapper.
	 */
	public String themeName(String spaceKey) {
		return SpaceWrapper.get(spaceKey).getThemeName();
	}

	public String themeNameSetting(String spaceKey) {
		return SpaceWrapper.get(spaceKey).getThemeNameSetting();
	}

	/**
	 * Records a single profiling point with no start value, unlike the start and stop pair above.
	 */
	public void timestamp(String aMessage) {
		RenderPerformanceProfiling.timestamp(aMessage);
	}

	/**
	 * Last of the display pairs: empty string when no wrapper is found, otherwise the wrapper's
	 * toolbar display setting.
	 */
	public String toolbarDisplay(AbstractPage abstractPage) {
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? "" : wrapper.getToolbarDisplay();
	}

	public String toolbarDisplay(String pageIdAsString) {
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper wrapper = pageWrapper(abstractPage);
		return (wrapper == null) ? "" : wrapper.getToolbarDisplay();
	}

}
