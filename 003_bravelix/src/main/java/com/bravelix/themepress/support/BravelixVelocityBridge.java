/*
 * Exposes theme, page-layout, licensing and space settings as instance methods, each of which
 * forwards to static helpers (ThemePress, BravelixThemeSettings, ThemeProperties, SpaceWrapper,
 * PageWrapper, ArchitectPageManager, Confluence). Page-based lookups share one path: a page id
 * string is resolved through Confluence.getPageOrBlogPost, the page is wrapped by pageWrapper, and
 * the wrapper's answer is returned. When no wrapper is available, a neutral value is returned
 * instead: an empty string, a new empty list, null or false. The only instance state is two
 * injected collaborators. The license storage manager must be set before isLicensed,
 * isEvaluationLicense, renderCacheableArchitectPage or renderWithLayout run, because each passes
 * it on as it stands.
 */
package com.bravelix.themepress.support;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.WikiRenderException;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.upm.license.storage.lib.AtlassianMarketplaceUriFactory;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;
import com.bravelix.themepress.conditions.BravelixDeveloperLicenseCondition;
import com.bravelix.themepress.model.ArchitectPageManager;
import com.bravelix.themepress.model.PageWrapper;
import com.bravelix.themepress.model.SpaceWrapper;
import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.settings.ThemeProperties;
import com.bravelix.themepress.util.ThemePress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Carries no per-page or per-space state of its own, so one instance can answer calls for any page
 * or space; every lookup is recomputed or cached by the helpers it calls.
 */
public class BravelixVelocityBridge {
	/**
	 * Read only through getThirdPartyPluginLicenseStorageManager, which hands it to the license
	 * checks and both render methods; it stays null until setThirdPartyPluginLicenseStorageManager
	 * runs.
	 */
	protected ThirdPartyPluginLicenseStorageManager thirdPartyPluginLicenseStorageManager;
	protected AtlassianMarketplaceUriFactory marketplaceUriFactory;

	/**
	 * Plain pass-through to the helper; the two-argument overload lets the caller choose whether
	 * mobile-phone variants are included in the list.
	 */
	public List<Page> architectPages(String anArchitectPageType) {
		return ThemePress.architectPages(anArchitectPageType);
	}

	public List<Page> architectPages(String anArchitectPageType,
			boolean includeMobilePhoneVersions) {
		return ThemePress.architectPages(anArchitectPageType,
				includeMobilePhoneVersions);
	}

	/**
	 * Last step of a three-level walk over the page's macros: layerMacros feeds columnMacros,
	 * whose results feed blockMacros. A null column macro or an unwrappable page gives a fresh
	 * mutable empty list rather than null, so loops over the result need no null check.
	 */
	public List<MacroDefinition> blockMacros(AbstractPage pageOrBlogPost,
			MacroDefinition columnMacro) {
		PageWrapper pageWrapper = pageWrapper(pageOrBlogPost);
		return pageWrapper != null && columnMacro != null ? //
				pageWrapper.getBlockMacros(columnMacro) : new ArrayList<>();
	}

	/**
	 * Resolves the id to a page first, then asks its wrapper for the block's name; an id that
	 * yields no wrapper gives "", while an XhtmlException from the lookup reaches the caller
	 * unchanged.
	 */
	public String blockName(String pageIdAsString, String blockId)
			throws XhtmlException {
		AbstractPage pageOrBlogPost = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper pageWrapper = pageWrapper(pageOrBlogPost);
		return pageWrapper == null ? "" : pageWrapper.blockName(blockId);
	}

	/**
	 * Gives "" when the page cannot be wrapped, so callers can print the result directly.
	 */
	public String breadcrumbsDisplay(AbstractPage pageOrBlogPost) {
		PageWrapper pageWrapper = pageWrapper(pageOrBlogPost);
		return pageWrapper == null ? "" : pageWrapper.getBreadcrumbsDisplay();
	}
	
	/**
	 * Repeats the AbstractPage overload's logic after resolving the id, rather than calling that
	 * overload, so a change to the fallback must be made in both places.
	 */
	public String breadcrumbsDisplay(String pageIdAsString) {
        AbstractPage pageOrBlogPost = Confluence.getPageOrBlogPost(pageIdAsString);
        PageWrapper pageWrapper = pageWrapper(pageOrBlogPost);
        return pageWrapper == null ? "" : pageWrapper.getBreadcrumbsDisplay();
    }

	/**
	 * Middle step of the macro walk: takes one layer macro, as returned by layerMacros, and gives
	 * its column macros. It falls back to a new empty list when either the wrapper or the layer
	 * macro is null.
	 */
	public List<MacroDefinition> columnMacros(AbstractPage pageOrBlogPost,
			MacroDefinition layerMacro) {
		PageWrapper pageWrapper = pageWrapper(pageOrBlogPost);
		return pageWrapper != null && layerMacro != null ? //
				pageWrapper.getColumnMacros(layerMacro) : new ArrayList<>();
	}

	/**
	 * Same wrapper-or-empty-string pattern as breadcrumbsDisplay; the String overload below
	 * duplicates it after resolving the id.
	 */
	public String commentsDisplay(AbstractPage pageOrBlogPost) {
		PageWrapper pageWrapper = pageWrapper(pageOrBlogPost);
		return pageWrapper == null ? "" : pageWrapper.getCommentsDisplay();
	}
	
	public String commentsDisplay(String pageIdAsString) {
		AbstractPage pageOrBlogPost = Confluence.getPageOrBlogPost(pageIdAsString);
        PageWrapper pageWrapper = pageWrapper(pageOrBlogPost);
        return pageWrapper == null ? "" : pageWrapper.getCommentsDisplay();
	}

	/**
	 * Width comes from the page wrapper; an unwrappable page yields "" rather than a default
	 * width.
	 */
	public String contentContainerWidth(AbstractPage pageOrBlogPost) {
		PageWrapper pageWrapper = pageWrapper(pageOrBlogPost);
		return pageWrapper == null ? "" : pageWrapper.getContainerWidth();
	}

	public String contentContainerWidth(String pageIdAsString) {
		AbstractPage pageOrBlogPost = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper pageWrapper = pageWrapper(pageOrBlogPost);
		return pageWrapper == null ? "" : pageWrapper.getContainerWidth();
	}
	
	/**
	 * Both identifiers are forwarded untouched; choosing which settings apply to the page or space
	 * is left to BravelixThemeSettings.
	 */
	public String cssBundle(String mediaType, String pageIdAsString,
			String spaceKey) {
		return BravelixThemeSettings.cssBundle(mediaType, pageIdAsString,
				spaceKey);
	}

	/**
	 * Unlike the wrapper-based methods, there is no empty-string fallback here: the properties
	 * object returned for the page and space is dereferenced directly.
	 */
	public String cssFilesForAllMedia(String pageIdAsString, String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(pageIdAsString, spaceKey)
				.getCssFilesForAllMedia();
	}

	public String cssFilesForPrintMedia(String pageIdAsString, String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(pageIdAsString, spaceKey)
				.getCssFilesForPrintMedia();
	}

	public String descriptiveTitleForArchitectPage(String pageIdAsString) {
		return ThemePress.getDescriptiveTitleForArchitectPage(pageIdAsString);
	}

	public int distanceBetween(Page ancestorPage, Page childPage) {
		return ThemePress.distanceBetween(ancestorPage, childPage);
	}

	/**
	 * Keyed by theme name rather than by space, so it answers for a theme whether or not any space
	 * currently uses it.
	 */
	public String headerAllowedFor(String themeName) {
		return ThemeProperties.getThemeProperties(themeName)
				.headerAllowedFor();
	}

	/**
	 * Any WikiRenderException raised while finding the home page is passed to the caller.
	 */
	public Page getArchitectHomePage() throws WikiRenderException {
		return ThemePress.getArchitectHomePage();
	}

	public String getArchitectPageName(AbstractPage pageOrBlogPost,
			String architectPageTitle) {
		return BravelixThemeSettings.getArchitectPageName(pageOrBlogPost, architectPageTitle);
	}

	public String getArchitectTypeForArchitectPage(AbstractPage pageOrBlogPost) {
		return ThemePress.getArchitectTypeForArchitectPage(pageOrBlogPost);
	}

	/**
	 * The color getters from here on all follow one pattern: space key to that space's theme
	 * properties, then a single property read, with no null fallback.
	 */
	public String getBackgroundColor(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey)
				.getCanvasBackgroundColor();
	}

	/**
	 * Two-step lookup: the space key is turned into a Space, settings give that space's banner
	 * page title, and the title is resolved to an architect page. getFooter, getHeader,
	 * getLayout(String) and getMenu use the same chain.
	 */
	public Page getBanner(String spaceKey) {
		return ThemePress.getArchitectPage(BravelixThemeSettings
				.getBannerPageTitle(Confluence.getSpace(spaceKey)));
	}
	
	public String getBrowserCacheTweaker() {
        return BravelixThemeSettings.getBrowserCacheTweaker();
    }

	public String getColorName(String colorName, String themeName) {
		return ThemeProperties.getThemeProperties(themeName).getColorName(
				colorName);
	}

	public String getDarkColor(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey).getDarkColor();
	}

	public String getDarkGrayColor(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey)
				.getDarkGrayColor();
	}

	/**
	 * Null is returned, not an empty value, when the architect page cannot be wrapped, so callers
	 * must check before using the result.
	 */
	public Page getDesktopVersion(Page architectPage) {
		PageWrapper pageWrapper = pageWrapper(architectPage);
		return pageWrapper == null ? null : pageWrapper.getDesktopVersion();
	}

	/**
	 * The default page getters and their matching title getters from here on are direct
	 * delegations with no fallback of their own.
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
	 * An unwrappable page gives "" so a title slot in the output is simply left empty.
	 */
	public String getDisplayableArchitectPageTitle(AbstractPage pageOrBlogPost) {
		PageWrapper pageWrapper = pageWrapper(pageOrBlogPost);
		return pageWrapper == null ? "" : pageWrapper
				.displayableArchitectPageTitle();
	}

	/**
	 * @return String external developer location
	 */
	public String getExternalDeveloperLocation() {
		return ExternalDevelopmentModeSettings.getExternalLocation();
	}

	/**
	 * Reads the fonts ID from the space's theme properties; getTypeKitId below reads its
	 * font-service ID the same way.
	 */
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

	/**
	 * Overload chosen by argument type: an AbstractPage gets the layout page its wrapper names,
	 * while a String is treated as a space key by the overload below. A page id passed as a String
	 * therefore selects the space's configured layout, not the page's.
	 */
	public Page getLayout(AbstractPage pageOrBlogPost) {
		PageWrapper pageWrapper = pageWrapper(pageOrBlogPost);
		return pageWrapper == null ? null : pageWrapper.getLayoutPage();
	}

	/**
	 * Uses the same space-key to title to architect-page chain as getBanner.
	 */
	public Page getLayout(String spaceKey) {
		return ThemePress.getArchitectPage(BravelixThemeSettings
				.getLayoutPageTitle(Confluence.getSpace(spaceKey)));
	}

	public String getLightColor(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey).getLightColor();
	}

	public String getLightGrayColor(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey)
				.getLightGrayColor();
	}

	/**
	 * Returns the theme's logo setting for the space; spaceOverrideLogo and spaceOverrideLogoURL
	 * read a separate per-space override.
	 */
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
	 * Declares IOException because reading the named font-family variables may fail; it is passed
	 * to the caller unchanged.
	 */
	public Map<String, String> getNamedFonts(String spaceKey)
			throws IOException {
		return BravelixThemeSettings.getThemeProperties(spaceKey)
				.getNamedFontFamilyVariables();
	}

	public String getMediumColor(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey)
				.getMediumColor();
	}

	public String getMediumGrayColor(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey)
				.getMediumGrayColor();
	}

	/**
	 * Both missing-name lists are computed by the settings class; this method adds no filtering.
	 */
	public List<String> getMissingArchitectPageNames() {
		return BravelixThemeSettings.getMissingArchitectPageNames();
	}

	public List<String> getMissingThemeNames() {
		return BravelixThemeSettings.getMissingThemeNames();
	}

	/**
	 * Counterpart of getDesktopVersion, with the same null fallback when the page cannot be
	 * wrapped.
	 */
	public Page getMobilePhoneVersion(Page architectPage) {
		PageWrapper pageWrapper = pageWrapper(architectPage);
		return pageWrapper == null ? null : pageWrapper.getMobilePhoneVersion();
	}

	public String getPrimaryColor(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey)
				.getPrimaryColor();
	}

	public String getProductVersion() {
		return ThemePress.getProductVersion();
	}

	public String getSecondaryColor(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey)
				.getSecondaryColor();
	}

	public String getTertiaryColor(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey)
				.getTertiaryColor();
	}

	public List<String> getThemeNames() {
		return BravelixThemeSettings.getThemeNames();
	}

	public Space getThemePressDefaultSpace() {
		return ThemePress.getThemePressDefaultSpace();
	}

	public Space getThemePressDemoSpace() {
		return ThemePress.getThemePressDemoSpace();
	}

	/**
	 * Returns a fixed literal and does not consult getThemePressDefaultSpace, so the two are
	 * independent lookups.
	 */
	public String getThemePressDefaultSpaceKey() {
		return "themepressdefault";
	}

	public String getThemeResourcePath() {
		return ThemePress.getThemeResourcePath();
	}

	/**
	 * Every internal use goes through this getter rather than the field, so it is the single point
	 * from which the manager is read.
	 */
	public ThirdPartyPluginLicenseStorageManager getThirdPartyPluginLicenseStorageManager() {
		return thirdPartyPluginLicenseStorageManager;
	}

	/**
	 * Must run before any license check or render call, since those forward whatever this field
	 * holds.
	 */
	public void setThirdPartyPluginLicenseStorageManager(
			ThirdPartyPluginLicenseStorageManager thirdPartyPluginLicenseStorageManager) {
		this.thirdPartyPluginLicenseStorageManager = thirdPartyPluginLicenseStorageManager;
	}

	public void setMarketplaceUriFactory(
			AtlassianMarketplaceUriFactory marketplaceUriFactory) {
		this.marketplaceUriFactory = marketplaceUriFactory;
	}

	public String getTypeKitId(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey).getTypeKitId();
	}

	public String getWhiteColor(String spaceKey) {
		return BravelixThemeSettings.getThemeProperties(spaceKey).getWhiteColor();
	}

	public String googleAnalyticsID(String themeName) {
		return ThemeProperties.getThemeProperties(themeName)
				.getGoogleAnalyticsID();
	}

	/**
	 * Resolves the id and returns false both when no wrapper exists and when the wrapper reports
	 * no layer macros.
	 */
	public boolean hasLayers(String pageIdAsString) {
		AbstractPage pageOrBlogPost = Confluence
				.getPageOrBlogPost(pageIdAsString);
		PageWrapper pageWrapper = pageWrapper(pageOrBlogPost);
		return pageWrapper != null && pageWrapper.hasLayerMacros();
	}

	public boolean hasLogo(String spaceKey) {
		return ThemePress.hasLogo(spaceKey);
	}

	/**
	 * Uses the page-based overload of getThemeProperties, so the answer follows the settings that
	 * apply to this page rather than to a named space.
	 */
	public boolean hideCommentsForAnonymous(AbstractPage pageOrBlogPost) {
		return BravelixThemeSettings.getThemeProperties(pageOrBlogPost)
				.shouldHideCommentsForAnonymous();
	}

	public boolean hideLabelsForAnonymous(AbstractPage pageOrBlogPost) {
		return BravelixThemeSettings.getThemeProperties(pageOrBlogPost)
				.shouldHideLabelsForAnonymous();
	}

	/**
	 * Chains space key to the space's theme name, then asks the theme plugin for that theme's
	 * image names.
	 */
	public List<String> imageNames(String spaceKey) {
		return ThemePlugin.getImageNames(BravelixThemeSettings
				.getThemeName(spaceKey));
	}

	/**
	 * Caches are reset only when both conditions hold: developer mode is on or caches are
	 * disabled, and the request is a browser reload. For example, with developer mode off and
	 * caches enabled nothing is ever reset; with caches disabled, a plain navigation that is not a
	 * reload also resets nothing.
	 */
	public void initializeDevelopmentMode() {
		if ((ExternalDevelopmentMode.isDeveloperMode() || //
				!ExternalDevelopmentModeSettings.cachesEnabled())
				&& Confluence.isBrowserReload()) {
			ThemePress.resetCaches();
		}
	}

	public boolean isArchitectPage(AbstractPage pageOrBlogPost) {
		return ThemePress.isArchitectPage(pageOrBlogPost);
	}

	/**
	 * The String overloads of the is...Page checks all resolve the id and call the AbstractPage
	 * overload, so both forms give the same answer for the same page.
	 */
	public boolean isArchitectPage(String pageId) {
		return isArchitectPage(Confluence.getPageOrBlogPost(pageId));
	}

	public boolean isBannerPage(AbstractPage pageOrBlogPost) {
		return ThemePress.isBannerPage(pageOrBlogPost);
	}

	public boolean isThemePress(String spaceKey) {
		return ThemePress.isThemePress(spaceKey);
	}

	/**
	 * Compares the running version with the given version string; the comparison itself is done by
	 * the helper.
	 */
	public boolean isThemePressVersionAtLeast(String aThemePressVersion) {
		return ThemePress.isVersionAtLeast(aThemePressVersion);
	}

	public boolean isBuiltInTheme(String themeName) {
		return ThemePlugin.isBuiltInTheme(themeName);
	}

	public boolean isConfluenceMobilePluginEnabled() {
		return ThemePress.isConfluenceMobilePluginEnabled();
	}

	public boolean isDarkFeaturesEnabled() {
		return ThemePress.isDarkFeaturesEnabled();
	}
	
	public boolean isDefaultBlogLayout(Page architectPage) {
        return ArchitectPageManager.isDefaultBlogLayout(architectPage);
    }

	public boolean isDefaultLayout(Page architectPage) {
		return ArchitectPageManager.isDefaultLayout(architectPage);
	}

	public boolean isDesignerEnabled(String spaceKey, String pageIdAsString) {
		return ThemePress.isDesignerEnabled(spaceKey, pageIdAsString);
	}

	/**
	 * Checked through the license condition class alone; unlike isLicensed and
	 * isEvaluationLicense, it does not use the injected storage manager.
	 */
	public boolean isDeveloperLicense() {
		return BravelixDeveloperLicenseCondition.validDeveloperLicense();
	}

	/**
	 * Forwards the injected storage manager, so the result depends on
	 * setThirdPartyPluginLicenseStorageManager having run first.
	 */
	public boolean isEvaluationLicense() {
		return ThemePress
				.isEvaluationLicense(getThirdPartyPluginLicenseStorageManager());
	}

	public boolean isFooterPage(AbstractPage pageOrBlogPost) {
		return ThemePress.isFooterPage(pageOrBlogPost);
	}

	public boolean isFooterPage(String pageId) {
		return isFooterPage(Confluence.getPageOrBlogPost(pageId));
	}

	public boolean isHeaderPage(AbstractPage pageOrBlogPost) {
		return ThemePress.isHeaderPage(pageOrBlogPost);
	}

	public boolean isHeaderPage(String pageId) {
		return isHeaderPage(Confluence.getPageOrBlogPost(pageId));
	}

	public boolean isLayoutPage(AbstractPage pageOrBlogPost) {
		return ThemePress.isLayoutPage(pageOrBlogPost);
	}

	public boolean isLayoutPage(String pageId) {
		return isLayoutPage(Confluence.getPageOrBlogPost(pageId));
	}

	/**
	 * Same dependency on the injected storage manager as isEvaluationLicense.
	 */
	public boolean isLicensed() {
		return ThemePress
				.isLicensed(getThirdPartyPluginLicenseStorageManager());
	}

	public boolean isMenuPage(AbstractPage pageOrBlogPost) {
		return ThemePress.isMenuPage(pageOrBlogPost);
	}

	public boolean isMenuPage(String pageId) {
		return isMenuPage(Confluence.getPageOrBlogPost(pageId));
	}

	public boolean isMobilePhonePage(AbstractPage pageOrBlogPost) {
		return ThemePress.isMobilePhonePage(pageOrBlogPost);
	}

	public boolean isMobilePhoneTitle(String title) {
		return ThemePress.isMobilePhoneTitle(title);
	}

	/**
	 * isPhone, isPhoneFaker and isPhoneReal are three separate helper checks; this class does not
	 * combine them.
	 */
	public boolean isPhone() {
		return ThemePress.isPhone();
	}

	public boolean isPhoneFaker() {
		return ThemePress.isPhoneFaker();
	}

	public boolean isPhoneReal() {
		return ThemePress.isPhoneReal();
	}

	public boolean isThemePressSiteTheme() {
		return ThemePress.isThemePressSiteTheme();
	}

	/**
	 * SpaceWrapper.get runs before the isThemePress test, so the wrapper is looked up even for
	 * spaces that are not ThemePress. The && still ensures isUsingDefaultBanner is invoked only
	 * when isThemePress is true. The menu, header, layout and footer variants below work the same
	 * way.
	 */
	public boolean isUsingDefaultBanner(String spaceKey) {
		SpaceWrapper spaceWrapper = SpaceWrapper.get(spaceKey);
		return ThemePress.isThemePress(spaceKey)
				&& spaceWrapper.isUsingDefaultBanner();
	}

	public boolean isUsingDefaultMenu(String spaceKey) {
		SpaceWrapper spaceWrapper = SpaceWrapper.get(spaceKey);
		return ThemePress.isThemePress(spaceKey)
				&& spaceWrapper.isUsingDefaultMenu();
	}

	public boolean isUsingDefaultHeader(String spaceKey) {
		SpaceWrapper spaceWrapper = SpaceWrapper.get(spaceKey);
		return ThemePress.isThemePress(spaceKey)
				&& spaceWrapper.isUsingDefaultHeader();
	}

	public boolean isUsingDefaultLayout(String spaceKey) {
		SpaceWrapper spaceWrapper = SpaceWrapper.get(spaceKey);
		return ThemePress.isThemePress(spaceKey)
				&& spaceWrapper.isUsingDefaultLayout();
	}

	public boolean isUsingDefaultFooter(String spaceKey) {
		SpaceWrapper spaceWrapper = SpaceWrapper.get(spaceKey);
		return ThemePress.isThemePress(spaceKey)
				&& spaceWrapper.isUsingDefaultFooter();
	}

	/**
	 * Unlike the variants above, the wrapper is fetched only after isThemePress has returned true,
	 * because the lookup sits inside the short-circuited operand.
	 */
	public boolean isUsingDefaultTheme(String spaceKey) {
		return ThemePress.isThemePress(spaceKey)
				&& SpaceWrapper.get(spaceKey).isUsingDefaultTheme();
	}

	/**
	 * The customCode flag is passed through unchanged; what it adds to the bundle is decided by
	 * the settings class.
	 */
	public String javaScriptBundle(String pageIdAsString, String spaceKey,
			boolean customCode) {
		return BravelixThemeSettings.javaScriptBundle(pageIdAsString,
				spaceKey, customCode);
	}

	/**
	 * First step of the macro walk; its results are the layer macros expected by columnMacros. A
	 * page that cannot be wrapped gives a new empty list.
	 */
	public List<MacroDefinition> layerMacros(AbstractPage pageOrBlogPost) {
		PageWrapper pageWrapper = pageWrapper(pageOrBlogPost);
		return pageWrapper == null ? new ArrayList<>() : //
				pageWrapper.getLayerMacros();
	}

	/**
	 * The String overload below repeats this wrapper-or-"" logic after resolving the id.
	 */
	public String likesAndLabelsDisplay(AbstractPage pageOrBlogPost) {
		PageWrapper pageWrapper = pageWrapper(pageOrBlogPost);
		return pageWrapper == null ? "" : pageWrapper
				.getLikesAndLabelsDisplay();
	}
	
	public String likesAndLabelsDisplay(String pageIdAsString) {
        AbstractPage pageOrBlogPost = Confluence.getPageOrBlogPost(pageIdAsString);
        PageWrapper pageWrapper = pageWrapper(pageOrBlogPost);
        return pageWrapper == null ? "" : pageWrapper
                .getLikesAndLabelsDisplay();
    }

	/**
	 * The logo, height and width lookups are keyed by theme name, in contrast to getLogo, which
	 * goes through a space's settings.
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

	/**
	 * False both when the page cannot be wrapped and when the wrapper reports no override.
	 */
	public boolean overridesLayout(AbstractPage pageOrBlogPost) {
		PageWrapper pageWrapper = pageWrapper(pageOrBlogPost);
		return pageWrapper != null && pageWrapper.getOverridesLayout();
	}
	
	/**
	 * Reads the space's banner through SpaceWrapper with no isThemePress test, unlike the
	 * isUsingDefault checks.
	 */
	public Page pageExtraBanner(String spaceKey) {
		return SpaceWrapper.get(spaceKey).getBanner();
	}

	public Page pageExtraFooter(String spaceKey) {
		return SpaceWrapper.get(spaceKey).getFooter();
	}

	/**
	 * Chain of page id to page to its space to that space's wrapper, which then picks the footer
	 * for this specific page. No step has a null fallback. The header and menu variants below
	 * follow the same chain.
	 */
	public Page pageExtraFooterForPage(String pageId) {
		AbstractPage pageOrBlogPost = Confluence.getPageOrBlogPost(pageId);
		return SpaceWrapper.get(Confluence.getSpace(pageOrBlogPost))
				.getFooterForPage(pageOrBlogPost);
	}

	public Page pageExtraHeader(String spaceKey) {
		return SpaceWrapper.get(spaceKey).getHeader();
	}

	public Page pageExtraHeaderForPage(String pageId) {
		AbstractPage pageOrBlogPost = Confluence.getPageOrBlogPost(pageId);
		return SpaceWrapper.get(Confluence.getSpace(pageOrBlogPost))
				.getHeaderForPage(pageOrBlogPost);
	}

	public Page pageExtraMenu(String spaceKey) {
		return SpaceWrapper.get(spaceKey).getMenu();
	}

	public Page pageExtraMenuForPage(String pageId) {
		AbstractPage pageOrBlogPost = Confluence.getPageOrBlogPost(pageId);
		return SpaceWrapper.get(Confluence.getSpace(pageOrBlogPost))
				.getMenuForPage(pageOrBlogPost);
	}

	/**
	 * Same wrapper-or-"" pattern; the String overload below duplicates it after resolving the id.
	 */
	public String pageInfoDisplay(AbstractPage pageOrBlogPost) {
		PageWrapper pageWrapper = pageWrapper(pageOrBlogPost);
		return pageWrapper == null ? "" : pageWrapper.getPageInfoDisplay();
	}

	public String pageInfoDisplay(String pageIdAsString) {
		AbstractPage pageOrBlogPost = Confluence.getPageOrBlogPost(pageIdAsString);
        PageWrapper pageWrapper = pageWrapper(pageOrBlogPost);
        return pageWrapper == null ? "" : pageWrapper.getPageInfoDisplay();
	}

	/**
	 * Returns the pages that use the given layout page, as computed by ArchitectPageManager.
	 */
	public List<AbstractPage> pagesUsingLayout(Page architectLayoutPage) {
		return ArchitectPageManager.pagesUsingLayout(architectLayoutPage);
	}

	public String pageTitleDisplay(AbstractPage pageOrBlogPost) {
		PageWrapper pageWrapper = pageWrapper(pageOrBlogPost);
		return pageWrapper == null ? "" : pageWrapper.getPageTitleDisplay();
	}
	
	public String pageTitleDisplay(String pageIdAsString) {
        AbstractPage pageOrBlogPost = Confluence.getPageOrBlogPost(pageIdAsString);
        PageWrapper pageWrapper = pageWrapper(pageOrBlogPost);
        return pageWrapper == null ? "" : pageWrapper.getPageTitleDisplay();
    }

	/**
	 * Nearly every page-based method in this class funnels through this overload, so its null
	 * result is what triggers their fallbacks.
	 */
	public PageWrapper pageWrapper(AbstractPage pageOrBlogPost) {
		return PageWrapper.get(pageOrBlogPost);
	}
	
	/**
	 * Lets callers get a wrapper straight from an id; the class's own String overloads instead
	 * resolve the page first and use the overload above.
	 */
	public PageWrapper pageWrapper(String pageIdAsString) {
		return PageWrapper.get(pageIdAsString);
	}

	/**
	 * Resolves the id to the page being viewed, then renders the architect page against it,
	 * passing the injected license manager along.
	 */
	public String renderCacheableArchitectPage(Page architectPage,
			String pageIdAsString) {
		AbstractPage pageOrBlogPost = Confluence
				.getPageOrBlogPost(pageIdAsString);
		return ThemePress.renderCacheableArchitectPage(architectPage,
				pageOrBlogPost, getThirdPartyPluginLicenseStorageManager());
	}

	/**
	 * False when the page cannot be wrapped; otherwise it returns the wrapper's flag.
	 */
	public boolean renderInPageContext(AbstractPage pageOrBlogPost) {
		PageWrapper pageWrapper = pageWrapper(pageOrBlogPost);
		return pageWrapper == null ? false : pageWrapper
				.getRenderInPageContext();
	}
	
	/**
	 * Unlike most String overloads here, this one delegates to the AbstractPage overload, so its
	 * fallback logic lives in one place.
	 */
	public boolean renderInPageContext(String pageIdAsString) {
        AbstractPage pageOrBlogPost = Confluence
                .getPageOrBlogPost(pageIdAsString);
        return renderInPageContext(pageOrBlogPost);
    }

	/**
	 * Declares Exception, so any failure during layout rendering reaches the caller unchanged; the
	 * license manager is passed on as with renderCacheableArchitectPage.
	 */
	public String renderWithLayout(AbstractPage pageOrBlogPost,
			Page architectLayoutPage) throws Exception {
		return ThemePress.renderWithLayout(pageOrBlogPost,
				architectLayoutPage,
				getThirdPartyPluginLicenseStorageManager());
	}

	/**
	 * Page-scoped setting, read from the theme properties that apply to this page or blog post.
	 */
	public boolean shouldFlagAncestorLinks(AbstractPage pageOrBlogPost) {
		return BravelixThemeSettings.getThemeProperties(pageOrBlogPost)
				.shouldFlagAncestorLinks();
	}

	public boolean shouldOpenNewWindowForOutsideLinks(AbstractPage pageOrBlogPost) {
		return BravelixThemeSettings.getThemeProperties(pageOrBlogPost)
				.shouldOpenNewWindowForOutsideLinks();
	}

	public String showHeaderByDefault(String themeName) {
		return ThemeProperties.getThemeProperties(themeName)
				.showHeaderByDefault();
	}

	/**
	 * Returns the override logo attachment held by the space's wrapper; spaceOverrideLogoURL reads
	 * the matching URL.
	 */
	public Attachment spaceOverrideLogo(String spaceKey) {
		return SpaceWrapper.get(spaceKey).getSpaceOverrideLogo();
	}

	public String spaceOverrideLogoURL(String spaceKey) {
		return SpaceWrapper.get(spaceKey).getSpaceOverrideLogoURL();
	}

	/**
	 * Returns the start time that the caller passes back to stopTimestamp, with its message, to
	 * close the measurement.
	 */
	public Calendar startTimestamp(String aMessage) {
		return ThemePress.startTimestamp(aMessage);
	}

	public void stopTimestamp(String aMessage, Calendar startTime) {
		ThemePress.stopTimestamp(aMessage, startTime);
	}

	/**
	 * themeName and themeNameSetting are separate SpaceWrapper getters; this class does not relate
	 * one to the other.
	 */
	public String themeName(String spaceKey) {
		return SpaceWrapper.get(spaceKey).getThemeName();
	}

	public String themeNameSetting(String spaceKey) {
		return SpaceWrapper.get(spaceKey).getThemeNameSetting();
	}

	/**
	 * Records a single message through the helper, unlike the start and stop pair above.
	 */
	public void timestamp(String aMessage) {
		ThemePress.timestamp(aMessage);
	}
}
