package com.bravelix.themepress.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.WikiRenderException;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.BravelixDataStore;
import com.bravelix.core.confluence.BravelixDataStoreKeys;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.settings.SpaceCategorySettings;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.util.ThemePress;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-space facade over Theme Press settings and architect pages. Instances are cached by space
 * key, so one wrapper is shared by every caller asking for the same space until reset() is called.
 */
public class SpaceWrapper {

	public static final String BRAVELIX_THEME_PRESS_DEFAULT_ROOT_PAGE_NAME = ".bravelix";
	public static final String BRAVELIX_SUPPORT_ROOT_PAGE_DESC = "Theme Press Default Space";
	public static final String BRAVELIX_LAYOUT_LANDING_PAGE_TITLE = ".bravelix.layout.Landing Page";
	public static final String BRAVELIX_LAYOUT_ANNOUNCEMENT_TITLE = ".bravelix.layout.Announcement";
	public static final String BRAVELIX_LAYOUT_DOCUMENTATION_TITLE = ".bravelix.layout.Documentation";
	public static final String BRAVELIX_LAYOUT_COMMUNITY_TITLE = ".bravelix.layout.Community";
	public static final String BRAVELIX_LAYOUT_BASIC_CONFLUENCE_TITLE = ".bravelix.layout.Basic Confluence";

	public static final String BRAVELIX_BANNER_OLD_DEFAULT_TITLE = ".bravelix.banner";
	public static final String BRAVELIX_FOOTER_OLD_DEFAULT_TITLE = ".bravelix.footer";
	public static final String BRAVELIX_HEADER_OLD_DEFAULT_TITLE = ".bravelix.header";
	public static final String BRAVELIX_LAYOUT_OLD_DEFAULT_TITLE = ".bravelix.layout";
	public static final String BRAVELIX_MENU_OLD_DEFAULT_TITLE = ".bravelix.menu";

	public static final String BRAVELIX_FRAME_TITLE_PREFIX = ".bravelix.frame";
	public static final String BRAVELIX_GRID_TITLE_PREFIX = ".bravelix.grid";

	public static final String BRAVELIX_HEADER_EMPTY_PAGE_TITLE = ".bravelix.header.Empty";

	public static final String BRAVELIX_MENU_DEMO_PAGE_TITLE = ".bravelix.menu.Demo";

	public static final String BRAVELIX_FOOTER_SIMPLE_PAGE_TITLE = ".bravelix.footer.Simple";
	public static final String BRAVELIX_FOOTER_DEMO_PAGE_TITLE = ".bravelix.footer.Demo";
	public static final String BRAVELIX_FOOTER_SPLASH_DEMO_PAGE_TITLE = ".bravelix.footer.Splash Demo";
	public static final String BRAVELIX_FOOTER_VANILLA_DEMO_PAGE_TITLE = ".bravelix.footer.Vanilla Demo";

	public static final String BRAVELIX_BANNER_EMPTY_PAGE_TITLE = ".bravelix.banner.Empty";
	public static final String BRAVELIX_BANNER_MAINTENANCE_PAGE_TITLE = ".bravelix.banner.Maintenance";

	public static final String BRAVELIX_THEME_PRESS_DEFAULT_MOBILE_ROOT_PAGE_NAME = ".bravelix.mobile";

	public static final String BRAVELIX_MOBILE_PHONE_PAGE_TITLE_SUFFIX = ".mobile.phone";

	public static final String BRAVELIX_LAYOUT_PAGE_LABEL = "theme-press-layout";
	public static final String BRAVELIX_HEADER_PAGE_LABEL = "theme-press-header";
	public static final String BRAVELIX_MENU_PAGE_LABEL = "theme-press-menu";
	public static final String BRAVELIX_FOOTER_PAGE_LABEL = "theme-press-footer";
	public static final String BRAVELIX_BANNER_PAGE_LABEL = "theme-press-banner";

	public static final String BRAVELIX_THEME_PRESS_DEFAULT_SPACE_KEY = "themepressdefault";
	public static final String BRAVELIX_THEME_PRESS_DEMO_SPACE_KEY = "themepressdemo";
	public static final String BRAVELIX_THEME_PRESS_SPLASH_DEMO_SPACE_KEY = "brikitdemoSPLASH";
	public static final String BRAVELIX_THEME_PRESS_VANILLA_DEMO_SPACE_KEY = "brikitdemoVANILLA";

	public static final String BRAVELIX_THEME_PRESS_DEFAULT_SPACE_NAME = "Theme Press Default";
	public static final String BRAVELIX_THEME_PRESS_DEFAULT_SPACE_DESC = "Pages that define all menus, headers, footers, banners, etc. for Bravelix Theme Press";
	public static final String SPACE_LOGO_OVERRIDE_FILENAME_ROOT = "space-logo";

	/**
	 * Map key used when no space key is given. Global wrappers are built from
	 * Confluence.getSpace(GLOBAL_CONTEXT), so their space key is whatever that lookup yields,
	 * possibly null.
	 */
	protected static final String GLOBAL_CONTEXT = ":::GLOBAL:::";

	/**
	 * Lazily created and shared across threads under the class lock of get() and reset(); reset()
	 * drops it so wrappers are rebuilt on next access.
	 */
	protected static Map<String, SpaceWrapper> spaces;

	protected String spaceKey;

	/**
	 * A null space leaves spaceKey null, so getConfluenceSpace() later looks up a null key and the
	 * wrapper acts as the global context.
	 */
	protected SpaceWrapper(Space aSpace) {
		if (aSpace != null) {
			setSpaceKey(aSpace.getKey());
		}
	}

	/**
	 * Return the SpaceWrapper for the space that owns the given page.
	 * 
	 * @param abstractPage
	 *            The given page. If null, assume a global context.
	 */
	public static SpaceWrapper get(AbstractPage abstractPage) {
		return get(Confluence.getSpace(abstractPage));
	}

	/**
	 * Return the SpaceWrapper for the given space.
	 * 
	 * @param confluenceSpace
	 *            The given space. If null, assume a global context.
	 */
	public static SpaceWrapper get(Space confluenceSpace) {
		return get(confluenceSpace == null ? null : confluenceSpace.getKey());
	}

	/**
	 * Return the SpaceWrapper for the given space key.
	 * 
	 * @param spaceKey
	 *            The given space key. If null, assume a global context.
	 */
	public synchronized static SpaceWrapper get(String spaceKey) {
		// Both null and unset keys collapse onto the single GLOBAL_CONTEXT entry, so every global
		// caller shares one wrapper.
		if (!BravelixString.isSet(spaceKey)) {
			spaceKey = GLOBAL_CONTEXT;
		}
		SpaceWrapper space = getSpaces().get(spaceKey);
		// The lookup and insert run under the same class lock as reset(), so each key gets a single
		// cached wrapper.
		if (space == null) {
			space = new SpaceWrapper(Confluence.getSpace(spaceKey));
			getSpaces().put(spaceKey, space);
		}
		return space;
	}

	protected static Map<String, SpaceWrapper> getSpaces() {
		if (spaces == null) {
			spaces = new HashMap<String, SpaceWrapper>();
		}
		return spaces;
	}

	public synchronized static void reset() {
		spaces = null;
	}

	public static SpaceWrapper getThemePressDefaultSpaceWrapper() {
		return get(ThemePress.getThemePressDefaultSpace());
	}

	/**
	 * The page title comes from the space's theme settings and is resolved through ThemePress;
	 * this returns null whenever no page has that title.
	 */
	public Page getBanner() {
		return ThemePress.getArchitectPage(BravelixThemeSettings
				.getBannerPageTitle(getConfluenceSpace()));
	}

	public Page getBlogLayout() {
		return ThemePress.getArchitectPage(BravelixThemeSettings
				.getBlogLayoutPageTitle(null, getConfluenceSpace()));
	}

	/**
	 * Looked up on every call rather than held, so a wrapper never keeps a stale Space object
	 * across cache lifetimes.
	 */
	public Space getConfluenceSpace() {
		return Confluence.getSpace(getSpaceKey());
	}

	public Page getFooter() {
		return ThemePress.getArchitectPage(BravelixThemeSettings
				.getFooterPageTitle(getConfluenceSpace()));
	}

	/**
	 * If the current page is the footer page, return this page. Otherwise
	 * return the current footer page
	 * 
	 * @param viewPage
	 *            The current page.
	 */
	public Page getFooterForPage(AbstractPage viewPage) {
		// A footer page being viewed is returned as itself, so editing a footer previews that
		// footer rather than the configured one. The cast assumes footer pages are Pages, not blog
		// posts.
		if (ThemePress.isFooterPage(viewPage)) {
			return (Page) viewPage;
		}
		return BravelixThemeSettings.getArchitectPageForSpace(viewPage,
				".bravelix.footer.");
	}

	public Page getHeader() {
		return ThemePress.getArchitectPage(BravelixThemeSettings
				.getHeaderPageTitle(getConfluenceSpace()));
	}

	/**
	 * If the current page is the header page, return this page. Otherwise
	 * return the current header page
	 * 
	 * @param viewPage
	 *            The current page.
	 */
	public Page getHeaderForPage(AbstractPage viewPage) {
		if (ThemePress.isHeaderPage(viewPage)) {
			return (Page) viewPage;
		}
		return BravelixThemeSettings.getArchitectPageForSpace(viewPage,
				".bravelix.header.");
	}

	/**
	 * Throws NullPointerException for a global wrapper, because getConfluenceSpace() returns null
	 * there; getSpaceKey() avoids that.
	 */
	public String getKey() {
		return getConfluenceSpace().getKey();
	}

	public Page getLayout() {
		return ThemePress.getArchitectPage(BravelixThemeSettings
				.getLayoutPageTitle(null, getConfluenceSpace()));
	}

	public Page getMenu() {
		return ThemePress.getArchitectPage(BravelixThemeSettings
				.getMenuPageTitle(getConfluenceSpace()));
	}

	/**
	 * If the current page is the menu page, return this page. Otherwise
	 * return the current menu page
	 * 
	 * @param viewPage
	 *            The current page.
	 */
	public Page getMenuForPage(AbstractPage viewPage) {
		if (ThemePress.isMenuPage(viewPage)) {
			return (Page) viewPage;
		}
		return BravelixThemeSettings.getArchitectPageForSpace(viewPage,
				".bravelix.menu.");
	}

	/**
	 * Add the .bravelix root page
	 * 
	 * @throws WikiRenderException
	 */
	public Page getOrCreateArchitectPageRoot() throws WikiRenderException {
		// Created without a parent, at the top level of the space; its "{children}" markup lists
		// every architect page placed beneath it.
		return Confluence.getOrCreatePageWithWikiMarkup(getConfluenceSpace(),
				BRAVELIX_THEME_PRESS_DEFAULT_ROOT_PAGE_NAME, "{children}", false);
	}

	/**
	 * Add a .bravelix page
	 * 
	 * @param aPageTitle
	 *            The name of the page to add.
	 * @throws Exception
	 */
	public Page getOrCreateArchitectPageWithStorageFormat(String aPageTitle,
			String xhtmlContent) throws Exception {
		// The same instant is used for both the creation and update dates of a new page.
		Calendar now = Calendar.getInstance();
		return getOrCreateArchitectPageWithStorageFormat(aPageTitle,
				xhtmlContent, now, now);
	}

	/**
	 * Add a .bravelix page
	 * 
	 * @param aPageTitle
	 *            The name of the page to add.
	 * @throws Exception
	 */
	public Page getOrCreateArchitectPageWithStorageFormat(String aPageTitle,
			String xhtmlContent, Calendar createDate, Calendar updateDate)
			throws Exception {
		// The root page is fetched or created first on every call, so architect pages are always
		// parented under ".bravelix".
		return Confluence.getOrCreatePage(getConfluenceSpace(), aPageTitle,
				xhtmlContent, false, getOrCreateArchitectPageRoot(), createDate,
				updateDate);
	}

	/**
	 * Add a .bravelix page
	 * 
	 * @param pageTitle
	 *            The name of the page to add.
	 * @throws WikiRenderException
	 */
	public Page getOrCreateArchitectPageWithWikiMarkup(String pageTitle,
			String defaultWikiMarkup, Calendar createDate, Calendar updateDate)
			throws WikiRenderException {
		return Confluence.getOrCreatePageWithWikiMarkup(getConfluenceSpace(),
				pageTitle, defaultWikiMarkup, false, getOrCreateArchitectPageRoot(),
				createDate, updateDate);
	}

	/**
	 * The space's own banner architect page, titled ".bravelix.banner" with no name after it.
	 */
	public Page getOrCreateBanner() throws Exception {
		return getOrCreateArchitectPageWithStorageFormat(BRAVELIX_BANNER_OLD_DEFAULT_TITLE,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_BANNER_EMPTY_PAGE_TITLE));
	}

	public Page getOrCreateBanner(String aName) throws Exception {
		String pageName = ".bravelix.banner."
				+ aName;
		return getOrCreateArchitectPageWithStorageFormat(
				pageName,
				BravelixPageElementDefaults
						.getDefaultPageContents(BRAVELIX_BANNER_EMPTY_PAGE_TITLE));
	}

	public Page getOrCreateFrame(String aName) throws Exception {
		String pageName = ".bravelix.frame."
				+ aName;
		// A frame starts with empty content; ensureLayer() then gives its wrapper the layer
		// structure a frame needs. This runs even when the page already existed.
		Page frame = getOrCreateArchitectPageWithStorageFormat(pageName, "");
		PageWrapper wrapper = PageWrapper.get(frame);
		wrapper.ensureLayer();
		return frame;
	}

	/**
	 * The space's own footer architect page, titled ".bravelix.footer" with no name after it.
	 */
	public Page getOrCreateFooter() throws Exception {
		return getOrCreateArchitectPageWithStorageFormat(BRAVELIX_FOOTER_OLD_DEFAULT_TITLE,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_FOOTER_SIMPLE_PAGE_TITLE));
	}

	public Page getOrCreateFooter(String aName) throws Exception {
		String pageName = ".bravelix.footer."
				+ aName;
		return getOrCreateArchitectPageWithStorageFormat(
				pageName,
				BravelixPageElementDefaults
						.getDefaultPageContents(BRAVELIX_FOOTER_SIMPLE_PAGE_TITLE));
	}

	/**
	 * The space's own header architect page, titled ".bravelix.header" with no name after it.
	 */
	public Page getOrCreateHeader() throws Exception {
		return getOrCreateArchitectPageWithStorageFormat(BRAVELIX_HEADER_OLD_DEFAULT_TITLE,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_HEADER_EMPTY_PAGE_TITLE));
	}

	public Page getOrCreateHeader(String aName) throws Exception {
		String pageName = ".bravelix.header."
				+ aName;
		return getOrCreateArchitectPageWithStorageFormat(
				pageName,
				BravelixPageElementDefaults
						.getDefaultPageContents(BRAVELIX_HEADER_EMPTY_PAGE_TITLE));
	}

	/**
	 * The space's own layout architect page, titled ".bravelix.layout" with no name after it.
	 */
	public Page getOrCreateLayout() throws Exception {
		return getOrCreateArchitectPageWithStorageFormat(BRAVELIX_LAYOUT_OLD_DEFAULT_TITLE,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_LAYOUT_COMMUNITY_TITLE));
	}

	public Page getOrCreateLayout(String aName) throws Exception {
		String pageName = ".bravelix.layout."
				+ aName;
		return getOrCreateArchitectPageWithStorageFormat(
				pageName,
				BravelixPageElementDefaults
						.getDefaultPageContents(BRAVELIX_LAYOUT_COMMUNITY_TITLE));
	}

	/**
	 * The space's own menu architect page, titled ".bravelix.menu" with no name after it.
	 */
	public Page getOrCreateMenu() throws Exception {
		return getOrCreateArchitectPageWithStorageFormat(BRAVELIX_MENU_OLD_DEFAULT_TITLE,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_MENU_DEMO_PAGE_TITLE));
	}

	/**
	 * The mobile root is created as a top-level page, not under ".bravelix", and its default content
	 * is keyed by its own title.
	 */
	public Page getOrCreateMobilePageRoot() throws Exception {
		return Confluence
				.getOrCreatePage(
						getConfluenceSpace(),
						BRAVELIX_THEME_PRESS_DEFAULT_MOBILE_ROOT_PAGE_NAME,
						BravelixPageElementDefaults
								.getDefaultPageContents(BRAVELIX_THEME_PRESS_DEFAULT_MOBILE_ROOT_PAGE_NAME),
						false);
	}

	/**
	 * The one-level, two-level and panels menus share the ".bravelix.menu." prefix and differ only
	 * in default content. An existing page with that name is returned unchanged whichever template
	 * was asked for.
	 */
	public Page getOrCreateOneLevelMenu(String aName) throws Exception {
		String pageName = ".bravelix.menu."
				+ aName;
		return getOrCreateArchitectPageWithStorageFormat(
				pageName,
				BravelixPageElementDefaults
						.getDefaultPageContents("default-content/default-menu-one-level.txt"));
	}

	public Page getOrCreateTwoLevelMenu(String aName) throws Exception {
		String pageName = ".bravelix.menu."
				+ aName;
		return getOrCreateArchitectPageWithStorageFormat(
				pageName,
				BravelixPageElementDefaults
						.getDefaultPageContents("default-content/default-menu-two-level.txt"));
	}

	public Page getOrCreatePanelsMenu(String aName) throws Exception {
		String pageName = ".bravelix.menu."
				+ aName;
		return getOrCreateArchitectPageWithStorageFormat(
				pageName,
				BravelixPageElementDefaults
						.getDefaultPageContents("default-content/default-menu-panels.txt"));
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	protected void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	public String getSpaceKeyForMenu() {
		return getValue("com.bravelix.space.key.for.menu", null);
	}

	public Attachment getSpaceOverrideLogo() {
		return Confluence.getImageAttachment(
				Confluence.getSpaceHomePage(getSpaceKey()),
				SPACE_LOGO_OVERRIDE_FILENAME_ROOT);
	}

	public String getSpaceOverrideLogoURL() {
		return Confluence.attachmentDownloadPath(getSpaceOverrideLogo());
	}

	/**
	 * Get the theme that is in effect for the current space
	 */
	public String getThemeName() {

		// If the theme is overridden, use the override theme
		String overrideTheme = BravelixThemeSettings.getOverrideTheme();
		if (BravelixString.isSet(overrideTheme)) {
			return overrideTheme;
		}

		// Otherwise, use the set theme if there is one
		String themeName = getThemeNameSetting();

		// If the set theme is not set, use the space category theme if there is
		// one
		if (!BravelixString.isSet(themeName)) {
			themeName = SpaceCategorySettings
					.getSpaceCategoryThemeName(getConfluenceSpace());
		}

		// If we found a theme name and it is installed, use it
		return ThemePlugin.isInstalled(themeName) ? themeName : BravelixThemeSettings
				.getDefaultThemeName();
	}

	/**
	 * With no space, as in the global wrapper, this changes the site-wide default theme instead of
	 * a per-space value.
	 */
	public void setThemeName(String themeName) {
		if (getConfluenceSpace() == null) {
			BravelixThemeSettings.setDefaultThemeName(themeName);
		} else {
			setValue("com.bravelix.space.theme", themeName);
		}
	}

	/**
	 * See if the theme has been set for this specific space (not using a
	 * category setting)
	 */
	public String getThemeNameSetting() {
		// The global wrapper never has a per-space theme, so isUsingDefaultTheme() is always true
		// for it.
		return getConfluenceSpace() != null ? getValue("com.bravelix.space.theme",
				null) : null;
	}

	protected String getValue(String aKey, String defaultValue) {
		return BravelixDataStore.getString(getConfluenceSpace(), aKey,
				defaultValue);
	}

	public boolean isUsingDefaultBanner() {
		return isUsingDefaultPage("com.bravelix.space.override.banner");
	}

	public boolean isUsingDefaultMenu() {
		return isUsingDefaultPage("com.bravelix.space.override.menu");
	}

	public boolean isUsingDefaultHeader() {
		return isUsingDefaultPage("com.bravelix.space.override.header");
	}

	public boolean isUsingDefaultLayout() {
		return isUsingDefaultPage("com.bravelix.space.override.layout");
	}

	public boolean isUsingDefaultFooter() {
		return isUsingDefaultPage("com.bravelix.space.override.footer");
	}

	/**
	 * An absent key counts as using the default page; only a value that BravelixBoolean reads as
	 * true marks an override.
	 */
	public boolean isUsingDefaultPage(String overrideKey) {
		String override = getValue(
				BravelixDataStoreKeys.overrideDefaultKeyFor(overrideKey), null);
		return !BravelixBoolean.booleanValue(override);
	}

	public boolean isUsingDefaultTheme() {
		return !BravelixString.isSet(getThemeNameSetting());
	}

	/**
	 * The stored key is derived through BravelixDataStoreKeys.overrideDefaultKeyFor. The
	 * page-wrapper cache is then cleared so cached page lookups do not keep serving the old
	 * banner, menu, header, layout or footer.
	 */
	public void setOverrideDefaultPage(String defaultPageKey, boolean override) {
		setValue(
				BravelixDataStoreKeys.overrideDefaultKeyFor(defaultPageKey),
				override ? "true" : "false");
		PageWrapper.resetCache();
	}

	public void setOverrideDefaultBanner(boolean override) {
		setOverrideDefaultPage("com.bravelix.space.override.banner", override);
	}

	public void setOverrideDefaultMenu(boolean override) {
		setOverrideDefaultPage("com.bravelix.space.override.menu", override);
	}

	public void setOverrideDefaultHeader(boolean override) {
		setOverrideDefaultPage("com.bravelix.space.override.header", override);
	}

	public void setOverrideDefaultLayout(boolean override) {
		setOverrideDefaultPage("com.bravelix.space.override.layout", override);
	}

	public void setOverrideDefaultFooter(boolean override) {
		setOverrideDefaultPage("com.bravelix.space.override.footer", override);
	}

	protected void setValue(String aKey, String aValue) {
		// An unset value deletes the setting rather than storing an empty string, so later reads
		// fall back to their defaults.
		if (BravelixString.isSet(aValue)) {
			BravelixDataStore.setString(getConfluenceSpace(), aKey, aValue);
		} else {
			BravelixDataStore.removeSetting(getConfluenceSpace(), aKey);
		}
	}

}
