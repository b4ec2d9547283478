/*
 * Wraps one Confluence space for Theme Press, caching one wrapper per space key in a shared static
 * map. It finds the banner, header, menu and footer pages chosen for the space, creates named
 * Theme Press pages under a ".bravelix" root page filled with default content, and reads and
 * writes per-space settings such as the theme name and the override flags through
 * BravelixBandanaManager. A wrapper stores only its space key and fetches the Space from
 * Confluence again on each call. All page-creation helpers go through two get-or-create paths, and
 * each of those makes sure the root page exists before creating a child under it. reset() empties
 * the cache, and the next get builds new wrappers.
 */
package com.bravelix.themepress.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.WikiRenderException;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.BravelixBandanaManager;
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
 * The constructor is protected, so code outside this package and its subclasses gets instances
 * only through the static get methods.
 */
public class SpaceWrapper {

	// Used for getting and creating Space-specific elements of Theme Press.
	public static final String BRAVELIX_THEME_PRESS_DEFAULT_ROOT_PAGE_NAME = ".bravelix";
	public static final String BRAVELIX_SUPPORT_ROOT_PAGE_DESC = "Theme Press Default Space";
	public static final String BRAVELIX_LAYOUT_BLOG_TITLE = BRAVELIX_THEME_PRESS_DEFAULT_ROOT_PAGE_NAME
			+ ".layout.Blog";
	public static final String BRAVELIX_LAYOUT_CLEAN_TITLE = BRAVELIX_THEME_PRESS_DEFAULT_ROOT_PAGE_NAME
			+ ".layout.Clean";
	public static final String BRAVELIX_LAYOUT_ELASTIC_TITLE = BRAVELIX_THEME_PRESS_DEFAULT_ROOT_PAGE_NAME
			+ ".layout.Elastic";
	public static final String BRAVELIX_LAYOUT_HANDBOOK_TITLE = BRAVELIX_THEME_PRESS_DEFAULT_ROOT_PAGE_NAME
			+ ".layout.Handbook";
	public static final String BRAVELIX_LAYOUT_SLIDE_TITLE = BRAVELIX_THEME_PRESS_DEFAULT_ROOT_PAGE_NAME
			+ ".layout.Slide";
	public static final String BRAVELIX_LAYOUT_UNSOCIAL_TITLE = BRAVELIX_THEME_PRESS_DEFAULT_ROOT_PAGE_NAME
			+ ".layout.Unsocial";
	/**
	 * These five titles are also prefixes: the getOrCreate methods that take a name append "." and
	 * the name to them.
	 */
	public static final String BRAVELIX_BANNER_OLD_DEFAULT_TITLE = BRAVELIX_THEME_PRESS_DEFAULT_ROOT_PAGE_NAME
			+ ".banner";
	public static final String BRAVELIX_FOOTER_OLD_DEFAULT_TITLE = BRAVELIX_THEME_PRESS_DEFAULT_ROOT_PAGE_NAME
			+ ".footer";
	public static final String BRAVELIX_HEADER_OLD_DEFAULT_TITLE = BRAVELIX_THEME_PRESS_DEFAULT_ROOT_PAGE_NAME
			+ ".header";
	public static final String BRAVELIX_LAYOUT_OLD_DEFAULT_TITLE = BRAVELIX_THEME_PRESS_DEFAULT_ROOT_PAGE_NAME
			+ ".layout";
	public static final String BRAVELIX_MENU_OLD_DEFAULT_TITLE = BRAVELIX_THEME_PRESS_DEFAULT_ROOT_PAGE_NAME
			+ ".menu";
	/**
	 * The Empty, Demo, Simple and Maintenance titles also serve as keys to
	 * BravelixPageElementDefaults when looking up default page content.
	 */
	public static final String BRAVELIX_HEADER_EMPTY_PAGE_TITLE = BRAVELIX_HEADER_OLD_DEFAULT_TITLE
			+ ".Empty";
	public static final String BRAVELIX_MENU_DEMO_PAGE_TITLE = BRAVELIX_MENU_OLD_DEFAULT_TITLE
			+ ".Demo";
	public static final String BRAVELIX_FOOTER_SIMPLE_PAGE_TITLE = BRAVELIX_FOOTER_OLD_DEFAULT_TITLE
			+ ".Simple";
	public static final String BRAVELIX_FOOTER_DEMO_PAGE_TITLE = BRAVELIX_FOOTER_OLD_DEFAULT_TITLE
			+ ".Demo";
	public static final String BRAVELIX_BANNER_EMPTY_PAGE_TITLE = BRAVELIX_BANNER_OLD_DEFAULT_TITLE
			+ ".Empty";
	public static final String BRAVELIX_BANNER_MAINTENANCE_PAGE_TITLE = BRAVELIX_BANNER_OLD_DEFAULT_TITLE
			+ ".Maintenance";

	/**
	 * Resolves to ".bravelix.mobile", the title used by getOrCreateMobilePageRoot.
	 */
	public static final String BRAVELIX_THEME_PRESS_DEFAULT_MOBILE_ROOT_PAGE_NAME = BRAVELIX_THEME_PRESS_DEFAULT_ROOT_PAGE_NAME
			+ ".mobile";
	public static final String BRAVELIX_MOBILE_PHONE_PAGE_TITLE_SUFFIX = ".mobile.phone";

	public static final String BRAVELIX_LAYOUT_PAGE_LABEL = "theme-press-layout";
	public static final String BRAVELIX_HEADER_PAGE_LABEL = "theme-press-header";
	public static final String BRAVELIX_MENU_PAGE_LABEL = "theme-press-menu";
	public static final String BRAVELIX_FOOTER_PAGE_LABEL = "theme-press-footer";
	public static final String BRAVELIX_BANNER_PAGE_LABEL = "theme-press-banner";

	public static final String BRAVELIX_THEME_PRESS_DEFAULT_SPACE_KEY = "themepressdefault";
	public static final String BRAVELIX_THEME_PRESS_DEMO_SPACE_KEY = "themepressdemo";

	public static final String BRAVELIX_THEME_PRESS_DEFAULT_SPACE_NAME = "Theme Press Default";
	public static final String BRAVELIX_THEME_PRESS_DEFAULT_SPACE_DESC = "Pages that define all menus, headers, footers, banners, etc. for Bravelix Theme Press";
	/**
	 * SPACE_THEME_NAME is the settings key that getThemeNameSetting reads and setThemeName writes
	 * for a space.
	 */
	public static final String SPACE_THEME_NAME = "com.bravelix.space.theme";
	public static final String SITE_THEME_NAME = "com.bravelix.site.theme";

	/**
	 * getSpaceKeyForMenu returns the value stored under this key, or null if there is no entry.
	 */
	public static final String SPACE_KEY_FOR_MENU_KEY = "com.bravelix.space.key.for.menu";
	/**
	 * setOverrideDefaultPage appends an element name to this root. "banner" gives
	 * "com.bravelix.space.override.banner", which equals OVERRIDE_DEFAULT_BANNER_KEY, so the
	 * setters and the isUsingDefault methods work on the same entry.
	 */
	public static final String OVERRIDE_DEFAULT_KEY_ROOT = "com.bravelix.space.override.";
	public static final String OVERRIDE_DEFAULT_BANNER_KEY = OVERRIDE_DEFAULT_KEY_ROOT
			+ "banner";
	public static final String OVERRIDE_DEFAULT_MENU_KEY = OVERRIDE_DEFAULT_KEY_ROOT
			+ "menu";
	public static final String OVERRIDE_DEFAULT_HEADER_KEY = OVERRIDE_DEFAULT_KEY_ROOT
			+ "header";
	public static final String OVERRIDE_DEFAULT_LAYOUT_KEY = OVERRIDE_DEFAULT_KEY_ROOT
			+ "layout";
	public static final String OVERRIDE_DEFAULT_FOOTER_KEY = OVERRIDE_DEFAULT_KEY_ROOT
			+ "footer";
	/**
	 * Filename root passed to Confluence.getImageAttachment when looking for a logo on the space
	 * home page.
	 */
	public static final String SPACE_LOGO_OVERRIDE_FILENAME_ROOT = "space-logo";

	// Cache of wrappers by space key
	protected static Map<String, SpaceWrapper> spaces;

	/**
	 * The only instance state. It stays null when the constructor gets a null Space.
	 */
	protected String spaceKey;

	/**
	 * With a null Space, spaceKey stays null, and later getConfluenceSpace calls pass null to
	 * Confluence.getSpace.
	 */
	protected SpaceWrapper(Space aSpace) {
		if (aSpace != null) {
			setSpaceKey(aSpace.getKey());
		}
	}

	public static SpaceWrapper get(AbstractPage abstractPage) {
		// Resolves the page's space first. A null space then falls through get(Space) to the
		// global context.
		return SpaceWrapper.get(Confluence.getSpace(abstractPage));
	}

	public static SpaceWrapper get(Space confluenceSpace) {
		// A null space becomes a null key, which get(String) replaces with GLOBAL_CONTEXT.
		return SpaceWrapper.get(confluenceSpace == null ? null
				: confluenceSpace.getKey());
	}

	/**
	 * Cache key shared by every unset key. get(null) and get("") return the same cached wrapper.
	 */
	protected final static String GLOBAL_CONTEXT = ":::GLOBAL:::";

	/**
	 * A blank key is replaced before both the map lookup and the Confluence.getSpace call, so the
	 * space lookup also gets ":::GLOBAL:::".
	 */
	public synchronized static SpaceWrapper get(String spaceKey) {
		if (!BravelixString.isSet(spaceKey)) {
			spaceKey = GLOBAL_CONTEXT;
		}
		// The lookup and insert run under the same class lock as getSpaces() and reset(), so each
		// key gets a single cached wrapper.
		SpaceWrapper space = getSpaces().get(spaceKey);
		if (space == null) {
			space = new SpaceWrapper(Confluence.getSpace(spaceKey));
			getSpaces().put(spaceKey, space);
		}
		return space;
	}

	/**
	 * Creates the map lazily. A call after reset() starts a fresh, empty map.
	 */
	protected synchronized static Map<String, SpaceWrapper> getSpaces() {
		if (spaces == null) {
			spaces = new HashMap<String, SpaceWrapper>();
		}
		return spaces;
	}

	/**
	 * Clears every cached wrapper. Wrappers callers already hold still work, because each one
	 * keeps only its key.
	 */
	public synchronized static void reset() {
		spaces = null;
	}

	/**
	 * Goes through get(Space), so a null default space returns the global wrapper.
	 */
	public static SpaceWrapper getThemePressDefaultSpaceWrapper() {
		return get(ThemePress.getThemePressDefaultSpace());
	}

	public Page getBanner() {
		// Asks BravelixThemeSettings for this space's banner title, then looks the page up by
		// title. getFooter, getHeader and getMenu follow the same two steps.
		return ThemePress
				.getArchitectPage(BravelixThemeSettings.getBannerPageTitle(getConfluenceSpace()));
	}

	public Space getConfluenceSpace() {
		return Confluence.getSpace(getSpaceKey());
	}

	public Page getFooter() {
		return ThemePress
				.getArchitectPage(BravelixThemeSettings.getFooterPageTitle(getConfluenceSpace()));
	}

	public Page getFooterForPage(AbstractPage viewPage) {
		// When the viewed page is itself a footer page, it is returned as is instead of being
		// looked up through the space.
		if (ThemePress.isFooterPage(viewPage)) {
			return (Page) viewPage;
		}
		// The trailing dot in the prefix matches named footers such as ".bravelix.footer.Simple" but
		// not the bare ".bravelix.footer" title.
		return BravelixThemeSettings.getArchitectPageForSpace(viewPage,
				".bravelix.footer.");
	}

	public Page getHeader() {
		return ThemePress
				.getArchitectPage(BravelixThemeSettings.getHeaderPageTitle(getConfluenceSpace()));
	}

	public Page getHeaderForPage(AbstractPage viewPage) {
		if (ThemePress.isHeaderPage(viewPage)) {
			return (Page) viewPage;
		}
		// Same pattern as getFooterForPage. Here the prefix ".bravelix.header." matches named
		// headers, and ".bravelix.menu." matches named menus in getMenuForPage.
		return BravelixThemeSettings.getArchitectPageForSpace(viewPage,
				".bravelix.header.");
	}

	/**
	 * Unlike getSpaceKey, this fetches the Space again and reads its key, so it requires
	 * getConfluenceSpace to return a non-null Space. A null Space throws NullPointerException
	 * here.
	 */
	public String getKey() {
		return getConfluenceSpace().getKey();
	}

	public Page getMenu() {
		return ThemePress
				.getArchitectPage(BravelixThemeSettings.getMenuPageTitle(getConfluenceSpace()));
	}

	public Page getMenuForPage(AbstractPage viewPage) {
		if (ThemePress.isMenuPage(viewPage)) {
			return (Page) viewPage;
		}
		return BravelixThemeSettings.getArchitectPageForSpace(viewPage,
				".bravelix.menu.");
	}

	/**
	 * The root is created with the "{children}" wiki macro as its body. Every architect page
	 * creation calls this first and uses the result as the parent page.
	 */
	public Page getOrCreateArchitectPageRoot() throws WikiRenderException {
		return Confluence.getOrCreatePageWithWikiMarkup(getConfluenceSpace(),
				BRAVELIX_THEME_PRESS_DEFAULT_ROOT_PAGE_NAME, "{children}", false);
	}

	public Page getOrCreateArchitectPageWithStorageFormat(
			String aPageTitle, String xhtmlContent) throws Exception {
		// The one Calendar instance is passed as both the create date and the update date.
		Calendar now = Calendar.getInstance();
		return getOrCreateArchitectPageWithStorageFormat(aPageTitle, xhtmlContent, now, now);
	}

	public Page getOrCreateArchitectPageWithStorageFormat(
			String aPageTitle, String xhtmlContent, 
			Calendar createDate, Calendar updateDate) throws Exception {
		// The root page is fetched or created while building the arguments, before the child page
		// itself is fetched or created.
		return Confluence.getOrCreatePage(
				getConfluenceSpace(),
				aPageTitle,
				xhtmlContent,
				false, 
				getOrCreateArchitectPageRoot(),
				createDate, updateDate);
	}

	public Page getOrCreateArchitectPageWithWikiMarkup(String pageTitle,
			String defaultWikiMarkup) throws WikiRenderException {
		// Same defaulting as the storage-format variant: one "now" instance for both dates.
		Calendar now = Calendar.getInstance();
		return getOrCreateArchitectPageWithWikiMarkup(pageTitle, defaultWikiMarkup, now, now);
	}

	public Page getOrCreateArchitectPageWithWikiMarkup(String pageTitle,
			String defaultWikiMarkup, Calendar createDate, Calendar updateDate) throws WikiRenderException {
		return Confluence.getOrCreatePageWithWikiMarkup(
				getConfluenceSpace(),
				pageTitle,
				defaultWikiMarkup,
				false,
				getOrCreateArchitectPageRoot(), 
				createDate, updateDate);
	}

	public Page getOrCreateBanner(String aName) throws Exception {
		// Builds titles like ".bravelix.banner.Promo" for aName "Promo"; a null aName yields
		// ".bravelix.banner.null".
		String pageName = BRAVELIX_BANNER_OLD_DEFAULT_TITLE + "." + aName;
		// Whatever the name, the default content is always the empty banner's content.
		return getOrCreateArchitectPageWithStorageFormat(
				pageName,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_BANNER_EMPTY_PAGE_TITLE));
	}

	public Page getOrCreateEmptyBanner() throws Exception {
		return getOrCreateArchitectPageWithStorageFormat(
				BRAVELIX_BANNER_EMPTY_PAGE_TITLE,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_BANNER_EMPTY_PAGE_TITLE));
	}

	public Page getOrCreateMaintenanceBanner() throws Exception {
		return getOrCreateArchitectPageWithStorageFormat(
				BRAVELIX_BANNER_MAINTENANCE_PAGE_TITLE,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_BANNER_MAINTENANCE_PAGE_TITLE));
	}

	public Page getOrCreateFooter(String aName) throws Exception {
		// Named footers get the Simple footer's content. For example, "Demo" gives
		// ".bravelix.footer.Demo" with Simple content, unlike getOrCreateDemoFooter.
		String pageName = BRAVELIX_FOOTER_OLD_DEFAULT_TITLE + "." + aName;
		return getOrCreateArchitectPageWithStorageFormat(
				pageName,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_FOOTER_SIMPLE_PAGE_TITLE));
	}

	public Page getOrCreateEmptyHeader() throws Exception {
		return getOrCreateArchitectPageWithStorageFormat(
				BRAVELIX_HEADER_EMPTY_PAGE_TITLE,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_HEADER_EMPTY_PAGE_TITLE));
	}

	public Page getOrCreateHeader(String aName) throws Exception {
		// Named headers get the Empty header's content.
		String pageName = BRAVELIX_HEADER_OLD_DEFAULT_TITLE + "." + aName;
		return getOrCreateArchitectPageWithStorageFormat(
				pageName,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_HEADER_EMPTY_PAGE_TITLE));
	}

	public Page getOrCreateLayout(String aName) throws Exception {
		String pageName = BRAVELIX_LAYOUT_OLD_DEFAULT_TITLE + "." + aName;
		// Only the five built-in layout names get their own default content; any other name,
		// compared without case, falls back to the Handbook layout's content. For example "Blog"
		// gives ".bravelix.layout.Blog" and its own content, while "Wide" gives Handbook content.
		String layoutContentSource = ((!pageName.equalsIgnoreCase(BRAVELIX_LAYOUT_BLOG_TITLE))
				&& (!pageName.equalsIgnoreCase(BRAVELIX_LAYOUT_CLEAN_TITLE))
				&& (!pageName.equalsIgnoreCase(BRAVELIX_LAYOUT_ELASTIC_TITLE))
				&& (!pageName.equalsIgnoreCase(BRAVELIX_LAYOUT_SLIDE_TITLE)) && (!pageName
				.equalsIgnoreCase(BRAVELIX_LAYOUT_UNSOCIAL_TITLE)))
				? BRAVELIX_LAYOUT_HANDBOOK_TITLE
				: pageName;
		return getOrCreateArchitectPageWithStorageFormat(
				pageName,
				BravelixPageElementDefaults.getDefaultPageContents(layoutContentSource));
	}

	public Page getOrCreateBlogLayout() throws Exception {
		// The fixed-name helpers from here down use one constant both as the page title and as the
		// default-content key.
		return getOrCreateArchitectPageWithStorageFormat(
				BRAVELIX_LAYOUT_BLOG_TITLE,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_LAYOUT_BLOG_TITLE));
	}

	public Page getOrCreateCleanLayout() throws Exception {
		return getOrCreateArchitectPageWithStorageFormat(
				BRAVELIX_LAYOUT_CLEAN_TITLE,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_LAYOUT_CLEAN_TITLE));
	}

	public Page getOrCreateElasticLayout() throws Exception {
		return getOrCreateArchitectPageWithStorageFormat(
				BRAVELIX_LAYOUT_ELASTIC_TITLE,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_LAYOUT_ELASTIC_TITLE));
	}

	public Page getOrCreateHandbookLayout() throws Exception {
		return getOrCreateArchitectPageWithStorageFormat(
				BRAVELIX_LAYOUT_HANDBOOK_TITLE,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_LAYOUT_HANDBOOK_TITLE));
	}

	public Page getOrCreateSlideLayout() throws Exception {
		return getOrCreateArchitectPageWithStorageFormat(
				BRAVELIX_LAYOUT_SLIDE_TITLE,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_LAYOUT_SLIDE_TITLE));
	}

	public Page getOrCreateUnsocialLayout() throws Exception {
		return getOrCreateArchitectPageWithStorageFormat(
				BRAVELIX_LAYOUT_UNSOCIAL_TITLE,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_LAYOUT_UNSOCIAL_TITLE));
	}

	public Page getOrCreateDemoFooter() throws Exception {
		return getOrCreateArchitectPageWithStorageFormat(
				BRAVELIX_FOOTER_DEMO_PAGE_TITLE,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_FOOTER_DEMO_PAGE_TITLE));
	}

	public Page getOrCreateDemoMenu() throws Exception {
		return getOrCreateArchitectPageWithStorageFormat(
				BRAVELIX_MENU_DEMO_PAGE_TITLE,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_MENU_DEMO_PAGE_TITLE));
	}

	public Page getOrCreateMobilePageRoot() throws Exception {
		// Uses the four-argument getOrCreatePage, so no parent or dates are passed, unlike
		// architect pages created under the ".bravelix" root.
		return Confluence.getOrCreatePage(
				getConfluenceSpace(),
				BRAVELIX_THEME_PRESS_DEFAULT_MOBILE_ROOT_PAGE_NAME,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_THEME_PRESS_DEFAULT_MOBILE_ROOT_PAGE_NAME),
				false);
	}

	public Page getOrCreateOneLevelMenu(String aName)
			throws Exception {
		String pageName = BRAVELIX_MENU_OLD_DEFAULT_TITLE + "." + aName;
		// Menu content is looked up by a resource path, not by a page title. The two-level and
		// panels variants differ only in that path.
		return getOrCreateArchitectPageWithStorageFormat(
				pageName,
				BravelixPageElementDefaults.getDefaultPageContents("default-content/default-menu-one-level.txt"));
	}

	public Page getOrCreateSimpleFooter() throws Exception {
		return getOrCreateArchitectPageWithStorageFormat(
				BRAVELIX_FOOTER_SIMPLE_PAGE_TITLE,
				BravelixPageElementDefaults.getDefaultPageContents(BRAVELIX_FOOTER_SIMPLE_PAGE_TITLE));
	}

	public Page getOrCreateTwoLevelMenu(String aName)
			throws Exception {
		String pageName = BRAVELIX_MENU_OLD_DEFAULT_TITLE + "." + aName;
		// Same title rule as the one-level menu: "Top" gives ".bravelix.menu.Top".
		return getOrCreateArchitectPageWithStorageFormat(
				pageName,
				BravelixPageElementDefaults.getDefaultPageContents("default-content/default-menu-two-level.txt"));
	}

	public Page getOrCreatePanelsMenu(String aName) throws Exception {
		String pageName = BRAVELIX_MENU_OLD_DEFAULT_TITLE + "." + aName;
		return getOrCreateArchitectPageWithStorageFormat(
				pageName,
				BravelixPageElementDefaults.getDefaultPageContents("default-content/default-menu-panels.txt"));
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	/**
	 * Do not call this method except in constructor
	 */
	protected void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	public String getSpaceKeyForMenu() {
		return getValue(SPACE_KEY_FOR_MENU_KEY, null);
	}

	public Attachment getSpaceOverrideLogo() {
		// Looks on the home page of the stored space key for an image attachment named from the
		// "space-logo" root.
		return Confluence.getImageAttachment(
				Confluence.getSpaceHomePage(getSpaceKey()),
				SPACE_LOGO_OVERRIDE_FILENAME_ROOT);
	}

	public String getSpaceOverrideLogoURL() {
		// Builds the download path for the attachment that getSpaceOverrideLogo finds.
		return Confluence.attachmentDownloadPath(getSpaceOverrideLogo());
	}

	/**
	 * In order: 1) override theme 2) space setting 3) category setting; if the
	 * chosen theme is not installed, the default theme is used.
	 */
	public String getThemeName() {
		String overrideTheme = BravelixThemeSettings.getOverrideTheme();
		if (BravelixString.isSet(overrideTheme)) {
			return overrideTheme;
		}
		// When no space theme is set, the space category's theme is used instead.
		String themeName = getThemeNameSetting();
		if (!BravelixString.isSet(themeName)) {
			themeName = SpaceCategorySettings
					.getSpaceCategoryThemeName(getConfluenceSpace());
		}
		// Both the space choice and the category choice must pass the installed check. For
		// example, with no override and a space setting naming a theme that is not installed, the
		// default theme name is returned.
		return (ThemePlugin.isInstalled(themeName))
				? themeName
				: BravelixThemeSettings.getDefaultThemeName();
	}

	public void setThemeName(String themeName) {


		// For a wrapper with no Space, such as the global one, this writes the site default theme
		// instead of a space entry.
		if (getConfluenceSpace() == null) {
			BravelixThemeSettings.setDefaultThemeName(themeName);
		} else {
			setValue(SPACE_THEME_NAME, themeName);
		}
	}

	public String getThemeNameSetting() {
		// Returns null without reading the store when there is no Space.
		return (getConfluenceSpace() != null) ? getValue(SPACE_THEME_NAME, null)
				: null;
	}

	protected String getValue(String aKey, String defaultValue) {
		// Reads the entry stored for this wrapper's Space, or defaultValue if there is none.
		return BravelixBandanaManager.getEntry(getConfluenceSpace(), aKey,
				defaultValue);
	}

	public boolean isUsingDefaultBanner() {
		return isUsingDefaultPage(OVERRIDE_DEFAULT_BANNER_KEY, "banner");
	}

	public boolean isUsingDefaultMenu() {
		return isUsingDefaultPage(OVERRIDE_DEFAULT_MENU_KEY, "menu");
	}

	public boolean isUsingDefaultHeader() {
		return isUsingDefaultPage(OVERRIDE_DEFAULT_HEADER_KEY, "header");
	}

	public boolean isUsingDefaultLayout() {
		return isUsingDefaultPage(OVERRIDE_DEFAULT_LAYOUT_KEY, "layout");
	}

	public boolean isUsingDefaultFooter() {
		return isUsingDefaultPage(OVERRIDE_DEFAULT_FOOTER_KEY, "footer");
	}

	public boolean isUsingDefaultPage(String overrideKey, String defaultPage) {
		// The defaultPage argument does not affect the result. Only the stored entry, read with a
		// null default, decides it.
		String override = getValue(overrideKey, null);
		// An entry "true" means the space overrides the default, so this returns false; an entry
		// "false" returns true.
		return (!BravelixBoolean.booleanValue(override));
	}

	public boolean isUsingDefaultTheme() {
		// Looks only at the per-space setting; the override theme and the category theme are not
		// considered.
		return (!BravelixString.isSet(getThemeNameSetting())) ? true : false;
	}

	public void setOverrideDefaultPage(String defaultPage, boolean override) {
		// Both stored strings are non-empty, so setValue always saves and never deletes here.
		// PageWrapperCache.reset() runs only after the save.
		setValue(OVERRIDE_DEFAULT_KEY_ROOT + defaultPage, (override) ? "true"
				: "false");
		PageWrapperCache.reset();
	}

	public void setOverrideDefaultBanner(boolean override) {
		// The names passed by these setters match the suffixes of the OVERRIDE_DEFAULT constants,
		// so each pairs with its isUsingDefault method.
		setOverrideDefaultPage("banner", override);
	}

	public void setOverrideDefaultMenu(boolean override) {
		setOverrideDefaultPage("menu", override);
	}

	public void setOverrideDefaultHeader(boolean override) {
		setOverrideDefaultPage("header", override);
	}

	public void setOverrideDefaultLayout(boolean override) {
		setOverrideDefaultPage("layout", override);
	}

	public void setOverrideDefaultFooter(boolean override) {
		setOverrideDefaultPage("footer", override);
	}

	protected void setValue(String aKey, String aValue) {
		// A null or empty value deletes the entry instead of saving it. For example,
		// setThemeName("") removes the space theme, so getThemeName falls back to the category
		// theme.
		if (BravelixString.isSet(aValue)) {
			BravelixBandanaManager.saveEntry(getConfluenceSpace(), aKey, aValue);
		} else {
			BravelixBandanaManager.deleteEntry(getConfluenceSpace(), aKey);
		}
	}
}
