/*
 * Forwards template calls to the ThemePress helpers, theme settings, theme properties and the page
 * and space wrappers, so most methods are one-line delegations. Page-level helpers follow one
 * path: an id string is resolved with Confluence.getPageOrBlogPost, wrapped through pageWrapper,
 * and read from the wrapper. When no wrapper comes back they return an empty string, an empty
 * list, false or null instead. The one shared state is the static plugin license manager, which
 * the license and cached-render helpers read. Until setPluginLicenseManager has run, those helpers
 * are handed null.
 */
package com.bravelix.themepress.support;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.WikiRenderException;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.conditions.BravelixDeveloperLicenseCondition;
import com.bravelix.themepress.model.ArchitectPageManager;
import com.bravelix.themepress.model.PageWrapper;
import com.bravelix.themepress.model.SpaceWrapper;
import com.bravelix.themepress.module.AddOnPanel;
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
 *  Exposes ThemePress helpers to Velocity (".vm") templates.
 */

public class ThemePressVelocityBridge 
	{
	/**
	 * Static, so one manager serves every instance of the bridge. It is written through the
	 * instance setter, and the last call to that setter wins for all instances.
	 */
	protected static PluginLicenseManager pluginLicenseManager;

	/**
	 * The one-argument overload leaves the mobile-phone choice to ThemePress. The two-argument
	 * overload below passes it explicitly.
	 */
	public List<Page> architectPages(String anArchitectPageType)
		{ return ThemePress.architectPages(anArchitectPageType); }

	public List<Page> architectPages(String anArchitectPageType, boolean includeMobilePhoneVersions)
		{ return ThemePress.architectPages(anArchitectPageType, includeMobilePhoneVersions); }

	/**
	 * Templates can walk a page's layout in three levels: layerMacros gives the layers,
	 * columnMacros takes one layer, and this method takes one column. When the wrapper or the
	 * column is null, the method returns a new empty ArrayList, so a template loop simply runs
	 * zero times.
	 */
	public List<MacroDefinition> blockMacros(AbstractPage abstractPage, MacroDefinition columnMacro)
		{
		// Goes through this class's own pageWrapper(AbstractPage). A change to that method
		// therefore reaches every wrapper-based helper here.
		PageWrapper wrapper = pageWrapper(abstractPage);
		return wrapper != null && columnMacro != null ? wrapper.blockMacros(columnMacro) : new ArrayList<MacroDefinition>();
		}

	/**
	 * Resolves the id, then asks the wrapper for the block's name. If no wrapper comes back, it
	 * returns an empty string without calling blockName at all.
	 */
	public String blockName(String pageIdAsString, String blockId) throws XhtmlException
		{
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper wrapper = pageWrapper(abstractPage);
		return wrapper == null ? "" : wrapper.blockName(blockId);
		}

	public String breadcrumbsDisplay(AbstractPage abstractPage)
		{
		PageWrapper wrapper = pageWrapper(abstractPage);
		return wrapper == null ? "" : wrapper.getBreadcrumbsDisplay();
		}

	/**
	 * The id overload repeats the AbstractPage version's body after resolving the page. It does
	 * not call the other overload, so a change to one should be mirrored in the other.
	 */
	public String breadcrumbsDisplay(String pageIdAsString)
		{
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper wrapper = pageWrapper(abstractPage);
		return wrapper == null ? "" : wrapper.getBreadcrumbsDisplay();
		}

	/**
	 * Middle level of the layer, column, block walk. A null layer or a missing wrapper yields a
	 * fresh empty list rather than null.
	 */
	public List<MacroDefinition> columnMacros(AbstractPage abstractPage, MacroDefinition layerMacro)
		{
		PageWrapper wrapper = pageWrapper(abstractPage);
		return wrapper != null && layerMacro != null ? wrapper.columnMacros(layerMacro) : new ArrayList<MacroDefinition>();
		}

	public String commentsDisplay(AbstractPage abstractPage)
		{
		PageWrapper wrapper = pageWrapper(abstractPage);
		return wrapper == null ? "" : wrapper.getCommentsDisplay();
		}

	public String commentsDisplay(String pageIdAsString)
		{
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper wrapper = pageWrapper(abstractPage);
		return wrapper == null ? "" : wrapper.getCommentsDisplay();
		}

	public String contentContainerWidth(AbstractPage abstractPage)
		{
		PageWrapper wrapper = pageWrapper(abstractPage);
		return wrapper == null ? "" : wrapper.getContainerWidth();
		}

	public String contentContainerWidth(String pageIdAsString)
		{
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper wrapper = pageWrapper(abstractPage);
		return wrapper == null ? "" : wrapper.getContainerWidth();
		}

	/**
	 * Passes the media type, page id and space key through unchanged. Choosing which bundle to
	 * build is left to the theme settings.
	 */
	public String cssBundle(String mediaType, String pageIdAsString, String spaceKey)
		{ return BravelixThemeSettings.cssBundle(mediaType, pageIdAsString, spaceKey); }

	/**
	 * These two CSS lookups pick theme properties by page id and space key together. Most color
	 * getters below pick them by space key alone.
	 */
	public String cssFilesForAllMedia(String pageIdAsString, String spaceKey)
		{ return BravelixThemeSettings.getThemeProperties(pageIdAsString, spaceKey).getCssFilesForAllMedia(); }

	public String cssFilesForPrintMedia(String pageIdAsString, String spaceKey)
		{ return BravelixThemeSettings.getThemeProperties(pageIdAsString, spaceKey).getCssFilesForPrintMedia(); }

	public String descriptiveTitleForArchitectPage(String pageIdAsString)
		{ return ThemePress.getDescriptiveTitleForArchitectPage(pageIdAsString); }

	public int distanceBetween(Page ancestorPage, Page descendantPage)
		{ return ThemePress.distanceBetween(ancestorPage, descendantPage); }

	/**
	 * Keyed by theme name, not by space, so it reads a named theme's properties whichever space is
	 * being viewed.
	 */
	public String headerAllowedFor(String themeName)
		{ return ThemeProperties.getThemeProperties(themeName).headerAllowedFor(); }

	public List<AddOnPanel> getAddOnPanels()
		{ return BravelixThemeSettings.getAddOnPanels(); }

	public Page getArchitectHomePage() throws WikiRenderException
		{ return ThemePress.getArchitectHomePage(); }

	public String getArchitectPageName(AbstractPage abstractPage, String architectPageTitle)
		{ return BravelixThemeSettings.getArchitectPageName(abstractPage, architectPageTitle); }

	public String getArchitectTypeForArchitectPage(AbstractPage abstractPage)
		{ return ThemePress.getArchitectTypeForArchitectPage(abstractPage); }

	public String getBackgroundColor(String spaceKey)
		{ return BravelixThemeSettings.getThemeProperties(spaceKey).getCanvasBackgroundColor(); }

	/**
	 * Falls back in three steps: the canvas background color value, then the canvas background
	 * color, then a fixed name. For example, if the value is not set and the color is
	 * "primaryColor", the method returns "primaryColor".
	 */
	public String getBackgroundColorValue(String spaceKey)
		{
		String backgroundColorValue =
			BravelixThemeSettings.getThemeProperties(spaceKey).getCanvasBackgroundColorValue();
		// BravelixString.isSet decides the fallback, so a value it rejects is treated like a missing
		// one.
		if (!BravelixString.isSet(backgroundColorValue))
			{ backgroundColorValue = BravelixThemeSettings.getThemeProperties(spaceKey).getCanvasBackgroundColor(); }
		// This second check applies to whichever value survived the first step. So when neither
		// property passes BravelixString.isSet, the literal is returned.
		return BravelixString.isSet(backgroundColorValue) ? backgroundColorValue : "whiteColor";
		}

	/**
	 * Space key to Space, then to the banner title configured for that space, then to the
	 * architect page with that title. Footer, header, menu and layout by space key follow the same
	 * chain.
	 */
	public Page getBanner(String spaceKey)
		{ return ThemePress.getArchitectPage(BravelixThemeSettings.getBannerPageTitle(Confluence.getSpace(spaceKey))); }

	public String getBrowserCacheTweaker()
		{ return BravelixThemeSettings.getBrowserCacheTweaker(); }

	public String getColorName(String color, String themeName)
		{ return ThemeProperties.getThemeProperties(themeName).getColorName(color); }

	public String getDarkColor(String spaceKey)
		{ return BravelixThemeSettings.getThemeProperties(spaceKey).getDarkColor(); }

	public String getDarkGrayColor(String spaceKey)
		{ return BravelixThemeSettings.getThemeProperties(spaceKey).getDarkGrayColor(); }

	/**
	 * Unlike the string helpers, this returns null rather than an empty value when no wrapper is
	 * found. Callers must therefore check the result.
	 */
	public Page getDesktopVersion(Page aPage)
		{
		PageWrapper wrapper = pageWrapper(aPage);
		return wrapper == null ? null : wrapper.getDesktopVersion();
		}

	public Page getDefaultBanner()
		{ return BravelixThemeSettings.getDefaultBanner(); }

	public String getDefaultBannerTitle()
		{ return BravelixThemeSettings.getDefaultBannerTitle(); }

	public Page getDefaultFooter()
		{ return BravelixThemeSettings.getDefaultFooter(); }

	public String getDefaultFooterTitle()
		{ return BravelixThemeSettings.getDefaultFooterTitle(); }

	public Page getDefaultHeader()
		{ return BravelixThemeSettings.getDefaultHeader(); }

	public String getDefaultHeaderTitle()
		{ return BravelixThemeSettings.getDefaultHeaderTitle(); }

	public Page getDefaultLayout()
		{ return BravelixThemeSettings.getDefaultLayout(); }

	public String getDefaultLayoutTitle()
		{ return BravelixThemeSettings.getDefaultLayoutTitle(); }

	public Page getDefaultMenu()
		{ return BravelixThemeSettings.getDefaultMenu(); }

	public String getDefaultMenuTitle()
		{ return BravelixThemeSettings.getDefaultMenuTitle(); }

	public String getDefaultThemeName()
		{ return BravelixThemeSettings.getDefaultThemeName(); }

	public String getDisplayableArchitectPageTitle(AbstractPage aPage)
		{
		PageWrapper wrapper = pageWrapper(aPage);
		return wrapper == null ? "" : wrapper.displayableArchitectPageTitle();
		}

	public String getExternalDeveloperLocation()
		{ return ExternalDevelopmentModeSettings.getExternalLocation(); }

	public String getFontsComId(String spaceKey)
		{ return BravelixThemeSettings.getThemeProperties(spaceKey).getFontsComId(); }

	public Page getFooter(String spaceKey)
		{ return ThemePress.getArchitectPage(BravelixThemeSettings.getFooterPageTitle(Confluence.getSpace(spaceKey))); }

	public Page getHeader(String spaceKey)
		{ return ThemePress.getArchitectPage(BravelixThemeSettings.getHeaderPageTitle(Confluence.getSpace(spaceKey))); }

	public Page getLayout(AbstractPage abstractPage)
		{ return PageWrapper.getLayout(abstractPage); }

	/**
	 * Passes null as the first argument to the title lookup, so only the space steers it. Compare
	 * getLayout(AbstractPage) above, which asks PageWrapper directly.
	 */
	public Page getLayout(String spaceKey)
		{ return ThemePress.getArchitectPage(BravelixThemeSettings.getLayoutPageTitle(null, Confluence.getSpace(spaceKey))); }

	public String getLightColor(String spaceKey)
		{ return BravelixThemeSettings.getThemeProperties(spaceKey).getLightColor(); }

	public String getLightGrayColor(String spaceKey)
		{ return BravelixThemeSettings.getThemeProperties(spaceKey).getLightGrayColor(); }

	public String getLogo(String spaceKey)
		{ return BravelixThemeSettings.getThemeProperties(spaceKey).getLogo(); }

	public String getLogoTargetSpace(String spaceKey)
		{ return BravelixThemeSettings.getLogoTargetSpace(spaceKey); }

	public Page getMenu(String spaceKey)
		{ return ThemePress.getArchitectPage(BravelixThemeSettings.getMenuPageTitle(Confluence.getSpace(spaceKey))); }

	/**
	 * The IOException declared here comes from reading the named font family variables and is not
	 * caught.
	 */
	public Map<String,String> getNamedFonts(String spaceKey) throws IOException
		{ return BravelixThemeSettings.getThemeProperties(spaceKey).getNamedFontFamilyVariables(); }

	public String getMediumColor(String spaceKey)
		{ return BravelixThemeSettings.getThemeProperties(spaceKey).getMediumColor(); }

	public String getMediumGrayColor(String spaceKey)
		{ return BravelixThemeSettings.getThemeProperties(spaceKey).getMediumGrayColor(); }

	public List<String> getMissingArchitectPageNames()
		{ return BravelixThemeSettings.getMissingArchitectPageNames(); }

	public List<String> getMissingThemeNames()
		{ return BravelixThemeSettings.getMissingThemeNames(); }

	/**
	 * Goes to the static PageWrapper helper with the page itself and does not build a wrapper
	 * first, unlike getDesktopVersion.
	 */
	public Page getMobilePhoneVersion(Page aPage)
		{ return PageWrapper.getMobilePhoneVersion(aPage); }

	public String getPrimaryColor(String spaceKey)
		{ return BravelixThemeSettings.getThemeProperties(spaceKey).getPrimaryColor(); }

	public String getProductVersion()
		{ return ThemePress.getProductVersion(); }

	public String getSecondaryColor(String spaceKey)
		{ return BravelixThemeSettings.getThemeProperties(spaceKey).getSecondaryColor(); }

	public String getTertiaryColor(String spaceKey)
		{ return BravelixThemeSettings.getThemeProperties(spaceKey).getTertiaryColor(); }

	public List<String> getThemeNames()
		{ return BravelixThemeSettings.getThemeNames(); }

	public Space getThemePressDefaultSpace()
		{ return ThemePress.getThemePressDefaultSpace(); }

	public Space getThemePressDemoSpace()
		{ return ThemePress.getThemePressDemoSpace(); }

	/**
	 * Returns a fixed key without any lookup. getThemePressDefaultSpace above resolves its space
	 * through ThemePress, and the two are not compared here.
	 */
	public String getThemePressDefaultSpaceKey()
		{ return "themepressdefault"; }

	public String getThemeResourcePath()
		{ return ThemePress.getThemeResourcePath(); }

	/**
	 * Static reader used by isEvaluationLicense, isLicensed and renderCacheableArchitectPage. It
	 * returns whatever the setter last stored, which is null before the first call.
	 */
	public static PluginLicenseManager getPluginLicenseManager()
		{ return ThemePressVelocityBridge.pluginLicenseManager; }

	/**
	 * An instance method that writes the static field, so setting it on any one instance changes
	 * what every instance reads.
	 */
	public void setPluginLicenseManager(com.atlassian.upm.api.license.PluginLicenseManager licenseManager)
		{ ThemePressVelocityBridge.pluginLicenseManager = licenseManager; }

	public String getTypeKitId(String spaceKey)
		{ return BravelixThemeSettings.getThemeProperties(spaceKey).getTypeKitId(); }

	public String getTypographyKey(String spaceKey)
		{ return BravelixThemeSettings.getThemeProperties(spaceKey).getTypographyKey(); }

	public String getWhiteColor(String spaceKey)
		{ return BravelixThemeSettings.getThemeProperties(spaceKey).getWhiteColor(); }

	public String googleAnalyticsID(String themeName)
		{ return ThemeProperties.getThemeProperties(themeName).getGoogleAnalyticsID(); }

	/**
	 * The && short-circuits, so hasLayerMacros is asked only when a wrapper exists. A missing page
	 * therefore gives false.
	 */
	public boolean hasLayers(String pageIdAsString)
		{
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper wrapper = pageWrapper(abstractPage);
		return wrapper != null && wrapper.hasLayerMacros();
		}

	public boolean hasLogo(String spaceKey)
		{ return ThemePress.hasLogo(spaceKey); }

	/**
	 * These anonymous-visibility flags choose theme properties by the page itself rather than by
	 * space key or page id.
	 */
	public boolean hideCommentsForAnonymous(AbstractPage abstractPage)
		{ return BravelixThemeSettings.getThemeProperties(abstractPage).shouldHideCommentsForAnonymous(); }

	public boolean hideLabelsForAnonymous(AbstractPage abstractPage)
		{ return BravelixThemeSettings.getThemeProperties(abstractPage).shouldHideLabelsForAnonymous(); }

	/**
	 * Two steps: the space key gives the theme name, and the image names are then listed for that
	 * theme.
	 */
	public List<String> imageNames(String spaceKey)
		{ return ThemePlugin.getImageNames(BravelixThemeSettings.getThemeName(spaceKey)); }

	/**
	 *  Resets the ThemePress caches on a browser reload while in developer 
	 *  mode or while caches are disabled.
	 */
	public void initializeDevelopmentMode()
		{
		// Both gates must pass. One of developer mode or disabled caches must hold, and the
		// request must be a browser reload. For example, in developer mode an ordinary link click
		// keeps the caches, and only a reload clears them. With developer mode off and caches
		// enabled, nothing is reset even on reload.
		if (ExternalDevelopmentMode.isDeveloperMode() || !ExternalDevelopmentModeSettings.cachesEnabled())
			{
			if (Confluence.isBrowserReload()) { ThemePress.resetCaches(); }
			}
		}

	public boolean isArchitectPage(AbstractPage abstractPage)
		{ return ThemePress.isArchitectPage(abstractPage); }

	/**
	 * Each id-based is*Page overload resolves the page and then calls its AbstractPage twin. The
	 * rule for the page type therefore lives in one place.
	 */
	public boolean isArchitectPage(String pageIdAsString)
		{ return isArchitectPage(Confluence.getPageOrBlogPost(pageIdAsString)); }

	public boolean isBannerPage(AbstractPage abstractPage)
		{ return ThemePress.isBannerPage(abstractPage); }

	public boolean isThemePress(String spaceKey)
		{ return ThemePress.isThemePress(spaceKey); }

	public boolean isThemePressVersionAtLeast(String versionString)
		{ return ThemePress.isVersionAtLeast(versionString); }

	public boolean relocateToolbarForTheme(String themeName)
		{ return ThemeProperties.getThemeProperties(themeName).shouldRelocateToolbar(); }

	public boolean isBuiltInTheme(String themeName)
		{ return ThemePlugin.isBuiltInTheme(themeName); }

	public boolean isConfluenceMobilePluginEnabled()
		{ return ThemePress.isConfluenceMobilePluginEnabled(); }

	public boolean isDarkFeaturesEnabled()
		{ return ThemePress.isDarkFeaturesEnabled(); }

	public boolean isDefaultBlogLayout(Page aPage)
		{ return ArchitectPageManager.isDefaultBlogLayout(aPage); }

	public boolean isDefaultLayout(Page aPage)
		{ return ArchitectPageManager.isDefaultLayout(aPage); }

	public boolean isDesignerEnabled(String spaceKey, String pageIdAsString)
		{ return ThemePress.isDesignerEnabled(spaceKey, pageIdAsString); }

	public boolean isDeveloperLicense()
		{ return BravelixDeveloperLicenseCondition.validDeveloperLicense(); }

	/**
	 * Both license checks hand ThemePress the static manager. They depend on
	 * setPluginLicenseManager having been called earlier.
	 */
	public boolean isEvaluationLicense()
		{ return ThemePress.isEvaluationLicense(getPluginLicenseManager()); }

	public boolean isFooterPage(AbstractPage abstractPage)
		{ return ThemePress.isFooterPage(abstractPage); }

	public boolean isFooterPage(String pageIdAsString)
		{ return isFooterPage(Confluence.getPageOrBlogPost(pageIdAsString)); }

	public boolean isHeaderPage(AbstractPage abstractPage)
		{ return ThemePress.isHeaderPage(abstractPage); }

	public boolean isHeaderPage(String pageIdAsString)
		{ return isHeaderPage(Confluence.getPageOrBlogPost(pageIdAsString)); }

	public boolean isLayoutPage(AbstractPage abstractPage)
		{ return ThemePress.isLayoutPage(abstractPage); }

	public boolean isLayoutPage(String pageIdAsString)
		{ return isLayoutPage(Confluence.getPageOrBlogPost(pageIdAsString)); }

	public boolean isLicensed()
		{ return ThemePress.isLicensed(getPluginLicenseManager()); }

	public boolean isMenuPage(AbstractPage abstractPage)
		{ return ThemePress.isMenuPage(abstractPage); }

	public boolean isMenuPage(String pageIdAsString)
		{ return isMenuPage(Confluence.getPageOrBlogPost(pageIdAsString)); }

	public boolean isMobilePhonePage(AbstractPage abstractPage)
		{ return ThemePress.isMobilePhonePage(abstractPage); }

	public boolean isMobilePhoneTitle(String pageTitle)
		{ return ThemePress.isMobilePhoneTitle(pageTitle); }

	public boolean isThemePressSiteTheme()
		{ return ThemePress.isThemePressSiteTheme(); }

	/**
	 * SpaceWrapper.get runs before the ThemePress test, so the wrapper is looked up even for a
	 * space that is not ThemePress. The && skips only the isUsingDefaultBanner call. The menu,
	 * header, layout and footer checks below share this order.
	 */
	public boolean isUsingDefaultBanner(String spaceKey)
		{
		SpaceWrapper spaceWrapper = SpaceWrapper.get(spaceKey);
		return ThemePress.isThemePress(spaceKey) && spaceWrapper.isUsingDefaultBanner();
		}

	public boolean isUsingDefaultMenu(String spaceKey)
		{
		SpaceWrapper spaceWrapper = SpaceWrapper.get(spaceKey);
		return ThemePress.isThemePress(spaceKey) && spaceWrapper.isUsingDefaultMenu();
		}

	public boolean isUsingDefaultHeader(String spaceKey)
		{
		SpaceWrapper spaceWrapper = SpaceWrapper.get(spaceKey);
		return ThemePress.isThemePress(spaceKey) && spaceWrapper.isUsingDefaultHeader();
		}

	public boolean isUsingDefaultLayout(String spaceKey)
		{
		SpaceWrapper spaceWrapper = SpaceWrapper.get(spaceKey);
		return ThemePress.isThemePress(spaceKey) && spaceWrapper.isUsingDefaultLayout();
		}

	public boolean isUsingDefaultFooter(String spaceKey)
		{
		SpaceWrapper spaceWrapper = SpaceWrapper.get(spaceKey);
		return ThemePress.isThemePress(spaceKey) && spaceWrapper.isUsingDefaultFooter();
		}

	public boolean isUsingDefaultTheme(String spaceKey)
		{
		// Unlike the five checks above, this one calls SpaceWrapper.get inside the && expression.
		// The wrapper is fetched only once isThemePress has returned true.
		return ThemePress.isThemePress(spaceKey) && SpaceWrapper.get(spaceKey).isUsingDefaultTheme();
		}

	/**
	 * The two flags pass through unchanged, and whether custom code or designer support goes into
	 * the bundle is decided by the theme settings.
	 */
	public String javaScriptBundle(String pageIdAsString,
			String spaceKey, boolean customCode, boolean skipDesignerSupport)
		{
		return BravelixThemeSettings.javaScriptBundle(pageIdAsString, spaceKey,
			customCode, skipDesignerSupport);
		}

	/**
	 * Top of the layer, column, block walk. It returns a fresh empty list when the page has no
	 * wrapper.
	 */
	public List<MacroDefinition> layerMacros(AbstractPage abstractPage)
		{
		PageWrapper wrapper = pageWrapper(abstractPage);
		return wrapper == null ? new ArrayList<MacroDefinition>() : wrapper.getLayerMacros();
		}

	public String likesAndLabelsDisplay(AbstractPage abstractPage)
		{
		PageWrapper wrapper = pageWrapper(abstractPage);
		return wrapper == null ? "" : wrapper.getLikesAndLabelsDisplay();
		}

	public String likesAndLabelsDisplay(String pageIdAsString)
		{
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper wrapper = pageWrapper(abstractPage);
		return wrapper == null ? "" : wrapper.getLikesAndLabelsDisplay();
		}

	public String logoForTheme(String themeName)
		{ return ThemeProperties.getThemeProperties(themeName).getLogo(); }

	public String logoHeightForTheme(String themeName)
		{ return ThemeProperties.getThemeProperties(themeName).getLogoHeight(); }

	public String logoWidthForTheme(String themeName)
		{ return ThemeProperties.getThemeProperties(themeName).getLogoWidth(); }

	/**
	 * Returns false when there is no wrapper, the same as a page that does not override its
	 * layout.
	 */
	public boolean overridesLayout(AbstractPage abstractPage)
		{
		PageWrapper wrapper = pageWrapper(abstractPage);
		return wrapper != null && wrapper.getOverridesLayout();
		}

	/**
	 * The plain pageExtra* methods take the space's own banner, footer, header or menu. The
	 * *ForPage variants ask the space wrapper for the one that applies to a given page.
	 */
	public Page pageExtraBanner(String spaceKey)
		{ return SpaceWrapper.get(spaceKey).getBanner(); }

	public Page pageExtraFooter(String spaceKey)
		{ return SpaceWrapper.get(spaceKey).getFooter(); }

	public Page pageExtraFooterForPage(String pageIdAsString)
		{
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		// Resolves the page, then its space, then the space wrapper. The wrapper picks the footer
		// for that page, so two pages in one space may get different footers.
		return SpaceWrapper.get(Confluence.getSpace(abstractPage)).getFooterForPage(abstractPage);
		}

	public Page pageExtraHeader(String spaceKey)
		{ return SpaceWrapper.get(spaceKey).getHeader(); }

	public Page pageExtraHeaderForPage(String pageIdAsString)
		{
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		return SpaceWrapper.get(Confluence.getSpace(abstractPage)).getHeaderForPage(abstractPage);
		}

	public Page pageExtraMenu(String spaceKey)
		{ return SpaceWrapper.get(spaceKey).getMenu(); }

	public Page pageExtraMenuForPage(String pageIdAsString)
		{
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		return SpaceWrapper.get(Confluence.getSpace(abstractPage)).getMenuForPage(abstractPage);
		}

	public String pageInfoDisplay(AbstractPage abstractPage)
		{
		PageWrapper wrapper = pageWrapper(abstractPage);
		return wrapper == null ? "" : wrapper.getPageInfoDisplay();
		}

	public String pageInfoDisplay(String pageIdAsString)
		{
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper wrapper = pageWrapper(abstractPage);
		return wrapper == null ? "" : wrapper.getPageInfoDisplay();
		}

	public List<AbstractPage> pagesUsingLayout(Page layoutPage)
		{ return ArchitectPageManager.pagesUsingLayout(layoutPage); }

	public String pageTitleDisplay(AbstractPage abstractPage)
		{
		PageWrapper wrapper = pageWrapper(abstractPage);
		return wrapper == null ? "" : wrapper.getPageTitleDisplay();
		}

	public String pageTitleDisplay(String pageIdAsString)
		{
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper wrapper = pageWrapper(abstractPage);
		return wrapper == null ? "" : wrapper.getPageTitleDisplay();
		}

	/**
	 * Every wrapper-based helper in this class goes through this overload. The id-string helpers
	 * resolve the page themselves first instead of calling pageWrapper(String).
	 */
	public PageWrapper pageWrapper(AbstractPage abstractPage)
		{ return PageWrapper.get(abstractPage); }

	/**
	 * Wraps directly from the id string. No other method in this class uses this overload.
	 */
	public PageWrapper pageWrapper(String pageIdAsString)
		{ return PageWrapper.get(pageIdAsString); }

	/**
	 * A missing wrapper counts as not being in presentation mode.
	 */
	public boolean presentationMode(AbstractPage abstractPage)
		{
		PageWrapper wrapper = pageWrapper(abstractPage);
		return wrapper == null ? false : wrapper.isPresentationMode();
		}

	public boolean presentationMode(String pageIdAsString)
		{
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		PageWrapper wrapper = pageWrapper(abstractPage);
		return wrapper == null ? false : wrapper.isPresentationMode();
		}

	/**
	 * The page to render is given as an object, but the viewing page as an id, which is resolved
	 * here. The static license manager goes along with them.
	 */
	public String renderCacheableArchitectPage(Page aPage, String viewingPageIdAsString)
		{
		AbstractPage viewingPage = Confluence.getPageOrBlogPost(viewingPageIdAsString);
		return ThemePress.renderCacheableArchitectPage(aPage, viewingPage, getPluginLicenseManager());
		}

	/**
	 * Declares a bare Exception and does not catch it, so a failure while rendering the layers
	 * reaches the template caller.
	 */
	public Map<String,String> renderedTopAndBottomLayoutLayers(AbstractPage abstractPage) throws Exception
		{ return ThemePress.renderedTopAndBottomLayoutLayers(abstractPage); }

	public boolean renderInPageContext(AbstractPage abstractPage)
		{
		PageWrapper wrapper = pageWrapper(abstractPage);
		return wrapper == null ? false : wrapper.getRenderInPageContext();
		}

	/**
	 * Unlike the other id overloads, this one calls its AbstractPage twin instead of repeating the
	 * wrapper steps.
	 */
	public boolean renderInPageContext(String pageIdAsString)
		{
		AbstractPage abstractPage = Confluence.getPageOrBlogPost(pageIdAsString);
		return renderInPageContext(abstractPage);
		}

	/**
	 * The link-flag settings come from theme properties chosen by the page itself.
	 */
	public boolean shouldFlagAncestorLinks(AbstractPage aPage)
		{ return BravelixThemeSettings.getThemeProperties(aPage).shouldFlagAncestorLinks(); }

	public boolean shouldOpenNewWindowForOutsideLinks(AbstractPage aPage)
		{ return BravelixThemeSettings.getThemeProperties(aPage).shouldOpenNewWindowForOutsideLinks(); }

	public String showHeaderByDefault(String themeName)
		{ return ThemeProperties.getThemeProperties(themeName).showHeaderByDefault(); }

	public Attachment spaceOverrideLogo(String spaceKey)
		{ return SpaceWrapper.get(spaceKey).getSpaceOverrideLogo(); }

	/**
	 * Both override-logo helpers read from the space wrapper. One returns the attachment, the
	 * other its URL.
	 */
	public String spaceOverrideLogoURL(String spaceKey)
		{ return SpaceWrapper.get(spaceKey).getSpaceOverrideLogoURL(); }

	/**
	 * Returns a Calendar, which the caller passes back to stopTimestamp as its start argument. So
	 * start must run before stop.
	 */
	public Calendar startTimestamp(String aMessage)
		{ return ThemePress.startTimestamp(aMessage); }

	public void stopTimestamp(String aMessage, Calendar start)
		{ ThemePress.stopTimestamp(aMessage, start); }

	/**
	 * themeName and themeNameSetting both come from the space wrapper, through separate getters.
	 */
	public String themeName(String spaceKey)
		{ return SpaceWrapper.get(spaceKey).getThemeName(); }

	public String themeNameSetting(String spaceKey)
		{ return SpaceWrapper.get(spaceKey).getThemeNameSetting(); }

	/**
	 * A single mark, with no start value to carry, unlike the start and stop pair above.
	 */
	public void timestamp(String aMessage) { ThemePress.timestamp(aMessage); }
	}
