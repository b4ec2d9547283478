package com.bravelix.themepress.util;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.DraftManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.WikiRenderException;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.bravelix.core.confluence.BravelixVelocityContext;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.confluence.MarketplaceLicense;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixMap;
import com.bravelix.core.util.BravelixMobile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.core.util.SafeId;
import com.bravelix.themepress.cache.InstantPageCache;
import com.bravelix.themepress.designer.ArchitectPageVisibility;
import com.bravelix.themepress.designer.PageDesignRestrictions;
import com.bravelix.themepress.designer.ThemeDesignerAccess;
import com.bravelix.themepress.html.RichLinkContent;
import com.bravelix.themepress.model.BrowserTweakerCache;
import com.bravelix.themepress.model.PageWrapper;
import com.bravelix.themepress.model.SpaceWrapper;
import com.bravelix.themepress.module.ThemePressModuleDescriptor;
import com.bravelix.themepress.profiling.RenderPerformanceProfiling;
import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.settings.SpaceCategorySettings;
import com.bravelix.themepress.settings.ThemeCache;
import com.bravelix.themepress.settings.ThemeCssCacheAcccessor;
import com.bravelix.themepress.settings.ThemeJavaScriptCacheAcccessor;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.settings.ThemeProperties;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The plug-in's own facade: the theme of a space, architect pages (pages titled
 * ".bravelix.<type>.<name>" in the Theme Press default space), page order, rendering helpers,
 * caches, timing, phones and the licence.
 */
public class ThemePress {

	/**
	 * Theme Press theme keys begin with this key followed by ":", which isThemePress tests.
	 */
	public static final String PLUGIN_KEY = "com.bravelix.themepress";

	/** Architect page types, as the part of the title after ".bravelix.". */
	protected static final List<String> ARCHITECT_TYPES = List.of("banner", "menu", "header", "footer", "layout",
			"frame", "grid");
	/**
	 * A type is recognised only when this prefix is followed by a listed type and then "." or the
	 * end of the title.
	 */
	protected static final String ARCHITECT_TITLE_PREFIX = ".bravelix.";
	/** The architect types that a space's page design restrictions limit (a list that may be asked for null). */
	protected static final List<String> PAGE_DESIGN_TYPES = Arrays.asList("layout", "frame");

	protected static final String MOBILE_PLUGIN_KEY = "com.atlassian.confluence.plugins.confluence-mobile";
	protected static final String MOBILE_WEB_PLUGIN_KEY = "com.atlassian.confluence.plugins.confluence-mobile-web";

	/** A request parameter or cookie of this name set to true shows the phone view on any browser. */
	public static final String PHONE_FAKER = "bravelixPhone";

	protected static final String CALENDAR_MACRO = "calendar";
	protected static final String BLOG_INDEX_PATH = "/zen/blog/viewblogs.action";
	protected static final String VERSION_RESOURCE = "META-INF/maven/com.bravelix/bravelix-themepress/pom.properties";

	/** Newest modification time seen in each theme's development files. */
	protected static final Map<String, Long> developmentFilesSeen = new HashMap<>();

	// ===== spaces and themes =====

	public static Space getThemePressDefaultSpace() {
		return Confluence.getSpace(SpaceWrapper.BRAVELIX_THEME_PRESS_DEFAULT_SPACE_KEY);
	}

	public static Space getThemePressDemoSpace() {
		return Confluence.getSpace(SpaceWrapper.BRAVELIX_THEME_PRESS_DEMO_SPACE_KEY);
	}

	public static Space getThemePressSplashDemoSpace() {
		return Confluence.getSpace(SpaceWrapper.BRAVELIX_THEME_PRESS_SPLASH_DEMO_SPACE_KEY);
	}

	public static Space getThemePressVanillaDemoSpace() {
		return Confluence.getSpace(SpaceWrapper.BRAVELIX_THEME_PRESS_VANILLA_DEMO_SPACE_KEY);
	}

	public static boolean isDefaultSpace(Space space) {
		// Spaces are compared by key, so any Space object for the default space matches.
		return space != null && SpaceWrapper.BRAVELIX_THEME_PRESS_DEFAULT_SPACE_KEY.equals(space.getKey());
	}

	/**
	 * The theme key the space is shown with: its own, else the site's. No space means the site;
	 * a key naming no space gives null.
	 */
	protected static String themeKey(String spaceKey) {
		// A null or blank key means the site.
		if (!BravelixString.isSet(spaceKey))
			return Confluence.getSiteThemeKey();
		Space space = Confluence.getSpace(spaceKey);
		if (space == null)
			return null;
		String themeKey = Confluence.getSpaceThemeKey(space);
		// A space with no theme of its own follows the site theme.
		return themeKey != null ? themeKey : Confluence.getSiteThemeKey();
	}

	/** Whether the space is shown with the Theme Press theme. */
	public static boolean isThemePress(String spaceKey) {
		String themeKey = themeKey(spaceKey);
		// The ":" keeps out keys that only begin the same way. For example,
		// "com.bravelix.themepress2:x" does not match.
		return themeKey != null && themeKey.startsWith(PLUGIN_KEY + ":");
	}

	public static boolean isThemePress(Space space) {
		return isThemePress(space == null ? null : space.getKey());
	}

	public static boolean isThemePress(AbstractPage page) {
		return page != null && isThemePress(page.getSpaceKey());
	}

	/** Whether the space is shown with any Bravelix theme, Theme Press or an older one; an unset key is no space. */
	public static boolean isBravelix(String spaceKey) {
		// Unlike isThemePress, no key gives false here, not the site theme's answer.
		String themeKey = BravelixString.isSet(spaceKey) ? themeKey(spaceKey) : null;
		// Any theme from a plug-in under "com.bravelix." counts, Theme Press included.
		return themeKey != null && themeKey.startsWith("com.bravelix.");
	}

	public static boolean isBravelix(Space space) {
		return isBravelix(space == null ? null : space.getKey());
	}

	public static boolean isBravelix(AbstractPage page) {
		return page != null && isBravelix(page.getSpaceKey());
	}

	public static boolean isThemePressSiteTheme() {
		String themeKey = Confluence.getSiteThemeKey();
		return themeKey != null && themeKey.startsWith(PLUGIN_KEY + ":");
	}

	public static List<Space> getThemedSpaces() {
		List<Space> spaces = new ArrayList<>();
		for (Space space : Confluence.getAllSpaces())
			if (isThemePress(space))
				spaces.add(space);
		return spaces;
	}

	/** The folder that holds the installed theme plug-ins, made when missing. */
	public static File getThemePluginLocation() {
		// This runs on every call; an existing folder is left as it is.
		File location = BravelixFile.getBravelixFile("themes");
		location.mkdirs();
		return location;
	}

	public static String getThemeResourcePath() {
		return ThemeResourceServlet.renderURL();
	}

	/** Whether the space shows a logo: its own override where its theme allows one, else the theme's. */
	public static boolean hasLogo(String spaceKey) {
		ThemeProperties properties = BravelixThemeSettings.getThemeProperties(spaceKey);
		// The space's own logo counts only when the space exists and its theme lets spaces
		// override the logo.
		if (Confluence.getSpace(spaceKey) != null && properties.spacesCanOverrideLogo()
				&& SpaceWrapper.get(spaceKey).getSpaceOverrideLogo() != null)
			return true;
		return BravelixString.isSet(properties.getLogo());
	}

	/** Whether the theme shows the host's header to the current user when the page opens. */
	public static boolean getShowConfluenceHeader(String themeName) {
		String showTo = ThemeProperties.getThemeProperties(themeName).showHeaderByDefault();
		// NOBODY hides the header from everyone, and ANONYMOUS shows it to everyone. Any other
		// value shows it only to signed-in users.
		if (ThemeProperties.NOBODY.equals(showTo))
			return false;
		return ThemeProperties.ANONYMOUS.equals(showTo) || !Confluence.isAnonymousUser();
	}

	/** The blog index of the space for the current month, at its newest post; null for no space. */
	public static String getBlogURLForSpace(String spaceKey) {
		Space space = Confluence.getSpace(spaceKey);
		if (space == null)
			return null;
		BlogPost latest = Confluence.findLatestBlogPost(spaceKey);
		// With no blog post, the home page's id is used. With neither, the pageId parameter is
		// left out.
		AbstractPage page = latest != null ? latest : space.getHomePage();
		Calendar now = Calendar.getInstance();
		// month runs from 1 to 12, while Calendar's runs from 0. For example,
		// "...viewblogs.action?pageId=123&spaceKey=DOC&year=<year>&month=3".
		return Confluence.getContextPath() + BLOG_INDEX_PATH + "?"
				+ (page == null ? "" : "pageId=" + page.getIdAsString() + "&") + "spaceKey="
				+ URLEncoder.encode(spaceKey, StandardCharsets.UTF_8) + "&year=" + now.get(Calendar.YEAR) + "&month="
				+ (now.get(Calendar.MONTH) + 1);
	}

	// ===== architect pages =====

	/** The architect page with the title, from the Theme Press default space; null if none. */
	public static Page getArchitectPage(String title) {
		// A blank title gives null without a lookup.
		return BravelixString.isSet(title) ? Confluence.getPage(getThemePressDefaultSpace(), title) : null;
	}

	public static boolean architectPageExists(String title) {
		return getArchitectPage(title) != null;
	}

	/** The ".bravelix" page that all architect pages sit under, made when missing. */
	public static Page getArchitectHomePage() throws WikiRenderException {
		// This gives null when the default space does not exist. Otherwise the root page is made
		// if it is missing.
		return getThemePressDefaultSpace() == null ? null
				: SpaceWrapper.getThemePressDefaultSpaceWrapper().getOrCreateArchitectPageRoot();
	}

	public static List<Page> architectPages(String type) {
		return architectPages(type, SpaceWrapper.BRAVELIX_THEME_PRESS_DEFAULT_SPACE_KEY, false);
	}

	public static List<Page> architectPages(String type, boolean includeMobilePhoneVersions) {
		return architectPages(type, SpaceWrapper.BRAVELIX_THEME_PRESS_DEFAULT_SPACE_KEY, includeMobilePhoneVersions);
	}

	public static List<Page> architectPages(String type, String spaceKey) {
		return architectPages(type, spaceKey, false);
	}

	/**
	 * The architect pages (of the default space, where the theme reads them) whose titles start with the type
	 * (such as ".bravelix.menu."), by title, that the space is offered: those visible in its categories, and of
	 * its page designs (layouts and frames) those it lets the current user have; phone versions only when asked for.
	 */
	public static List<Page> architectPages(String type, String spaceKey, boolean includeMobilePhoneVersions) {
		List<Page> pages = new ArrayList<>();
		// A blank type gives an empty list.
		if (!BravelixString.isSet(type))
			return pages;
		// Architect pages live in the default space whatever space asks. spaceKey only decides
		// which of them that space is offered.
		for (AbstractPage page : Confluence.getAllAbstractPages(getThemePressDefaultSpace())) {
			// The type is a title prefix. ".bravelix.menu." matches only named menus, while
			// ".bravelix.menu" also matches the default menu page.
			if (page instanceof Page && page.getTitle().startsWith(type)
					&& (includeMobilePhoneVersions || !isMobilePhoneTitle(page.getTitle()))
					&& ArchitectPageVisibility.isVisible(page, spaceKey)
					&& (!PAGE_DESIGN_TYPES.contains(architectType(page))
							|| PageDesignRestrictions.visibleToUser(Confluence.getSpace(spaceKey), (Page) page)))
				pages.add((Page) page);
		}
		// Pages are sorted by title, ignoring case, so the order does not depend on how the host
		// lists them.
		pages.sort((a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()));
		return pages;
	}

	/** The type in an architect title, such as "menu" for ".bravelix.menu.Demo"; null for others. */
	protected static String architectType(String title) {
		if (title == null || !title.startsWith(ARCHITECT_TITLE_PREFIX))
			return null;
		String rest = title.substring(ARCHITECT_TITLE_PREFIX.length());
		// For example, ".bravelix.menu.Demo" and ".bravelix.menu" both give "menu", and
		// ".bravelix.other.X" gives null.
		String type = rest.contains(".") ? rest.substring(0, rest.indexOf('.')) : rest;
		return ARCHITECT_TYPES.contains(type) ? type : null;
	}

	protected static String architectType(AbstractPage page) {
		// Blog posts are never architect pages.
		return page instanceof Page ? architectType(page.getTitle()) : null;
	}

	public static boolean isArchitectPage(AbstractPage page) {
		return architectType(page) != null;
	}

	/** The type of the architect page as titles begin with it, such as ".bravelix.menu."; null for others. */
	public static String getArchitectTypeForArchitectPage(AbstractPage page) {
		String type = architectType(page);
		// For example, ".bravelix.menu." for ".bravelix.menu.Demo".
		return type == null ? null : ARCHITECT_TITLE_PREFIX + type + ".";
	}

	/** "Menu: Demo" for ".bravelix.menu.Demo", "Menu: Default" for ".bravelix.menu"; other pages by title. */
	public static String getDescriptiveTitleForArchitectPage(String pageIdAsString) {
		AbstractPage page = Confluence.getPageOrBlogPost(pageIdAsString);
		String type = architectType(page);
		if (type == null)
			return Confluence.getTitle(page);
		String prefix = ARCHITECT_TITLE_PREFIX + type + ".";
		String title = page.getTitle();
		// A title without the dotted prefix is the type's bare page, shown as "Default".
		String name = title.startsWith(prefix) ? title.substring(prefix.length()) : "Default";
		return BravelixString.titleize(type) + ": " + name;
	}

	public static boolean isBannerPage(AbstractPage page) {
		return "banner".equals(architectType(page));
	}

	public static boolean isFooterPage(AbstractPage page) {
		return "footer".equals(architectType(page));
	}

	public static boolean isHeaderPage(AbstractPage page) {
		return "header".equals(architectType(page));
	}

	public static boolean isMenuPage(AbstractPage page) {
		return "menu".equals(architectType(page));
	}

	public static boolean isLayoutPage(AbstractPage page) {
		return "layout".equals(architectType(page));
	}

	public static boolean isLayoutPageTitle(String title) {
		return "layout".equals(architectType(title));
	}

	public static boolean isFrame(AbstractPage page) {
		return "frame".equals(architectType(page));
	}

	public static boolean isGrid(AbstractPage page) {
		return "grid".equals(architectType(page));
	}

	public static boolean isMobilePhoneTitle(String title) {
		return title != null && title.endsWith(SpaceWrapper.BRAVELIX_MOBILE_PHONE_PAGE_TITLE_SUFFIX);
	}

	public static boolean isMobilePhonePage(AbstractPage page) {
		return page != null && isMobilePhoneTitle(page.getTitle());
	}

	/** Site administrators, and whoever has the architect tab of the default space. */
	public static boolean canAdministerArchitectPages() {
		return Confluence.isConfluenceAdministrator()
				|| ThemeDesignerAccess.hasArchitectTabAccess(SpaceWrapper.BRAVELIX_THEME_PRESS_DEFAULT_SPACE_KEY);
	}

	/**
	 * Blocks of a current Theme Press page may be edited by those with the page tab; those of an
	 * architect page only by those who administer architect pages.
	 */
	public static boolean canBlockEditPage(AbstractPage page) {
		// Null pages, historical versions and pages outside Theme Press are never block-editable.
		if (page == null || Confluence.isHistorical(page) || !isThemePress(page))
			return false;
		// Editing an architect page needs both rights: administering architect pages and editing
		// this page.
		if (isArchitectPage(page))
			return canAdministerArchitectPages() && Confluence.canEdit(page);
		return ThemeDesignerAccess.hasPageTabAccess(page);
	}

	public static boolean isDesignerEnabled(String spaceKey, String pageIdAsString) {
		AbstractPage page = Confluence.getPageOrBlogPost(pageIdAsString);
		// A blank space key is taken from the page.
		if (!BravelixString.isSet(spaceKey))
			spaceKey = Confluence.getSpaceKey(page);
		return isDesignerEnabled(Confluence.getSpace(spaceKey), page);
	}

	/** For a signed-in user in a Theme Press space who has one of the designer's tabs. */
	public static boolean isDesignerEnabled(Space space, AbstractPage page) {
		// Anonymous users never get the designer, whatever tabs are granted.
		if (Confluence.isAnonymousUser() || !isThemePress(space))
			return false;
		// A null space has already been judged by the site theme above. Its key is passed on as
		// null.
		String spaceKey = space == null ? null : space.getKey();
		return ThemeDesignerAccess.hasThemeTabAccess() || ThemeDesignerAccess.hasArchitectTabAccess(spaceKey)
				|| ThemeDesignerAccess.hasPageTabAccess(page);
	}

	// ===== pages =====

	public static boolean canView(AbstractPage page) {
		return page != null && Confluence.canRead(page);
	}

	/** The children the current user can view, in order. */
	public static List<Page> getChildren(Page page) {
		return Confluence.getPermittedChildren(page);
	}

	/**
	 * A child, at random, that carries one of the labels (any child when none is given); the
	 * current page only when no other child qualifies.
	 */
	public static Page randomChild(Page parent, List<String> labels, Page current) {
		List<Page> choices = new ArrayList<>();
		// Only children the user can view are candidates.
		for (Page child : getChildren(parent))
			if (labels == null || labels.isEmpty() || Confluence.hasAnyLabel(child, labels))
				choices.add(child);
		// Pages are compared by id, not by object. The current page goes only when another
		// candidate remains.
		if (choices.size() > 1 && current != null)
			choices.removeIf(child -> child.getId() == current.getId());
		// No candidate gives null. Each thread uses its own random generator.
		return choices.isEmpty() ? null : choices.get(ThreadLocalRandom.current().nextInt(choices.size()));
	}

	/** The viewable pages of the space in the order of a depth-first walk of its tree. */
	protected static List<Page> pageOrder(Space space) {
		List<Page> pages = new ArrayList<>();
		// A page the user cannot view hides its whole subtree from the order.
		for (Page top : Confluence.getPermittedChildren(space))
			addDepthFirst(top, pages);
		return pages;
	}

	protected static void addDepthFirst(Page page, List<Page> pages) {
		// Each page comes before its children, for example A, A.1, A.1.1, A.2, B.
		pages.add(page);
		for (Page child : Confluence.getPermittedChildren(page))
			addDepthFirst(child, pages);
	}

	protected static Page pageAfter(Page page, int step) {
		if (page == null)
			return null;
		// The whole tree is walked on every call, so the cost grows with the space.
		List<Page> pages = pageOrder(Confluence.getSpace(page));
		for (int i = 0; i < pages.size(); i++) {
			// Pages are matched by id. A page missing from the order, such as one the user cannot
			// view, gives null.
			if (pages.get(i).getId() == page.getId()) {
				int next = i + step;
				// A step past either end gives null.
				return next >= 0 && next < pages.size() ? pages.get(next) : null;
			}
		}
		return null;
	}

	/** The page after this one in a depth-first walk of the space's tree; null after the last. */
	public static AbstractPage getNextPage(Page page) {
		return pageAfter(page, 1);
	}

	/** The page before this one in a depth-first walk of the space's tree; null before the first. */
	public static AbstractPage getPreviousPage(Page page) {
		return pageAfter(page, -1);
	}

	/** Levels from the ancestor down to the descendant: 0 for the same page, -1 when not below it. */
	public static int distanceBetween(Page ancestor, Page descendant) {
		if (ancestor == null || descendant == null)
			return -1;
		if (ancestor.getId() == descendant.getId())
			return 0;
		// The count takes the ancestors as listed top first. For [Top, Mid], Top gives 2 and Mid
		// gives 1.
		List<Page> ancestors = descendant.getAncestors();
		for (int i = 0; i < ancestors.size(); i++)
			if (ancestors.get(i).getId() == ancestor.getId())
				return ancestors.size() - i;
		return -1;
	}

	/**
	 * The title led by the page's place in its tree, such as "2.1 Setup" for the first child of the
	 * second child of the top page; a top page keeps its bare title.
	 */
	public static String pageTitleWithDocumentIdentifier(Page page) {
		if (page == null)
			return "";
		StringBuilder identifier = new StringBuilder();
		// Each level's 1-based place among its parent's viewable children goes in front. A page
		// missing from that list gets 0. The top page adds nothing.
		for (Page p = page; p.getParent() != null; p = p.getParent()) {
			int place = 1 + getChildren(p.getParent()).indexOf(p);
			// The first number gets no dot, and later ones bring their own. For example, "1"
			// becomes "2.1".
			identifier.insert(0, identifier.length() == 0 ? place + "" : place + ".");
		}
		return identifier.length() == 0 ? page.getTitle() : identifier + " " + page.getTitle();
	}

	/** Whether the page holds a calendar. */
	public static boolean hasTeamCalendars(AbstractPage page) {
		return page != null && MacroParser.hasMacro(page, CALENDAR_MACRO, false);
	}

	/** The current user's draft of the page, or null. */
	protected static Draft getDraft(AbstractPage page) {
		DraftManager drafts = Confluence.getDraftManager();
		// Anonymous users have no drafts, and neither does a host without a draft manager.
		if (page == null || drafts == null || Confluence.isAnonymousUser())
			return null;
		return drafts.findDraft(page.getIdAsString(), Confluence.getUsername(), page.getType(), page.getSpaceKey());
	}

	/** The page or blog post a draft was made of; null for a draft of content not yet created. */
	public static AbstractPage getPageForDraft(Draft draft) {
		// NEW_PAGE_ID marks a draft of content that does not exist yet.
		return draft == null || Draft.NEW_PAGE_ID.equals(draft.getPageId()) ? null : Confluence.getPageOrBlogPost(draft.getPageId());
	}

	/** The body of the content; for a page, of the current user's draft of it when there is one. */
	public static String getBodyAsString(ContentEntityObject content) {
		// Other content is always read directly, never from a draft.
		return content instanceof AbstractPage ? getBodyAsString((AbstractPage) content, true)
				: Confluence.getBodyAsString(content);
	}

	public static String getBodyAsString(AbstractPage page, boolean useDraft) {
		Draft draft = useDraft ? getDraft(page) : null;
		return draft != null ? draft.getBodyAsString() : Confluence.getBodyAsString(page);
	}

	/**
	 * Saves the body into the current user's draft of the page when asked to and there is one,
	 * else as the page's next version (the user must be allowed to edit it).
	 */
	public static void save(AbstractPage page, String body, String versionComment, boolean notifyWatchers,
			boolean useDraft) throws Exception {
		Draft draft = useDraft ? getDraft(page) : null;
		if (draft != null) {
			// Only the draft changes. The page, its versions and the caches are left as they are.
			draft.setBodyAsString(body);
			draft.setLastModificationDate(new Date());
			Confluence.getDraftManager().saveDraft(draft);
		} else {
			// The page's wrapper and instant cache are dropped after the save, so the next read
			// builds them from the new version.
			Confluence.savePage(page, body, versionComment, notifyWatchers);
			PageWrapper.remove(page);
			InstantPageCache.reset(page);
		}
	}

	// ===== rendering =====

	/**
	 * The architect page (its phone version on a phone) rendered for the page being viewed, in
	 * that page's context when the architect page asks for it. Rendered pages are kept only for a
	 * licensed plug-in whose architect page allows it.
	 */
	public static String renderCacheableArchitectPage(Page architectPage, AbstractPage viewingPage,
			PluginLicenseManager licenseManager) {
		// Both licence services lead to the same render.
		return renderCacheableArchitectPage(architectPage, viewingPage, isLicensed(licenseManager));
	}

	public static String renderCacheableArchitectPage(Page architectPage, AbstractPage viewingPage,
			ThirdPartyPluginLicenseStorageManager licenseManager) {
		return renderCacheableArchitectPage(architectPage, viewingPage, isLicensed(licenseManager));
	}

	protected static String renderCacheableArchitectPage(Page architectPage, AbstractPage viewingPage,
			boolean licensed) {
		if (architectPage == null)
			return "";
		// The phone version is chosen before the cache lookup, so the cache is asked for the page
		// actually rendered.
		if (BravelixMobile.isPhone()) {
			Page phoneVersion = PageWrapper.getMobilePhoneVersion(architectPage);
			if (phoneVersion != null)
				architectPage = phoneVersion;
		}
		// Without a licence, the page is rendered fresh every time.
		boolean cache = licensed && PageWrapper.cacheRenderedPage(architectPage);
		String rendered = cache ? RenderedPageCache.cachedContent(architectPage) : null;
		if (rendered != null)
			return rendered;
		PageWrapper wrapper = PageWrapper.get(architectPage);
		// The viewing page's context is used only when there is a viewing page and the architect
		// page asks for it.
		AbstractPage context = viewingPage != null && wrapper != null && wrapper.getRenderInPageContext()
				? viewingPage : architectPage;
		rendered = Confluence.render(architectPage, context);
		if (cache)
			RenderedPageCache.cacheContent(rendered, architectPage);
		return rendered;
	}

	/** The layout's top layers, the page, then the layout's bottom layers, rendered for the page. */
	public static String renderWithLayout(AbstractPage page, Page layoutPage,
			ThirdPartyPluginLicenseStorageManager licenseManager) {
		PageWrapper wrapper = PageWrapper.get(page);
		PageWrapper layoutWrapper = PageWrapper.get(layoutPage);
		// A layout page that is the page itself is rendered alone, so it never wraps itself.
		if (wrapper == null || layoutWrapper == null || layoutPage.getId() == page.getId())
			return page == null ? "" : Confluence.render(page);
		// The order is top layers, then the page, then bottom layers.
		return wrapper.renderLayoutMacros(layoutLayers(wrapper, layoutWrapper, PageWrapper.POSITION_TOP))
				+ Confluence.render(page)
				+ wrapper.renderLayoutMacros(layoutLayers(wrapper, layoutWrapper, PageWrapper.POSITION_BOTTOM));
	}

	protected static List<MacroDefinition> layoutLayers(PageWrapper wrapper, PageWrapper layoutWrapper,
			String position) {
		List<MacroDefinition> layers = new ArrayList<>();
		// Layers keep the layout's order. Only those whose position parameter equals the one asked
		// for are kept, each passed through the page's fixArchitectLayer.
		for (MacroDefinition layer : layoutWrapper.getLayerMacros())
			if (position.equals(MacroParser.getStringParameter(layer, PageWrapper.POSITION_PARAM)))
				layers.add(wrapper.fixArchitectLayer(layer));
		return layers;
	}

	/** The page's layout layers placed above and below it, rendered, under "top" and "bottom". */
	public static Map<String, String> renderedTopAndBottomLayoutLayers(AbstractPage page) {
		// Both keys are always present, holding "" for a page with no wrapper.
		Map<String, String> layers = new HashMap<>();
		PageWrapper wrapper = PageWrapper.get(page);
		layers.put(PageWrapper.POSITION_TOP, wrapper == null ? "" : wrapper.renderLayoutMacros(wrapper
				.getLayoutLayerTopMacros()));
		layers.put(PageWrapper.POSITION_BOTTOM, wrapper == null ? "" : wrapper.renderLayoutMacros(wrapper
				.getLayoutLayerBottomMacros()));
		return layers;
	}

	public static String safeId() {
		return SafeId.safeId();
	}

	public static String safeId(String root) {
		return SafeId.safeId(root);
	}

	/** "(GMT+01:00) Europe/Paris", with the zone's offset now. */
	public static String timeZoneCaption(TimeZone timeZone) {
		if (timeZone == null)
			return "";
		// This is the offset at this moment, so summer time shows; a zone may read +01:00 in
		// winter and +02:00 in summer.
		int minutes = timeZone.getWrappedTimeZone().getOffset(System.currentTimeMillis()) / 60000;
		// For example, -210 minutes gives "(GMT-03:30)": 210 / 60 = 3 hours, and 210 % 60 = 30
		// minutes.
		return String.format("(GMT%s%02d:%02d) %s", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60,
				Math.abs(minutes) % 60, timeZone.getID());
	}

	public static String timeZoneCaptionDefaut(TimeZone timeZone) {
		return timeZoneCaption(timeZone) + " (default)";
	}

	// ===== caches =====

	/** Resets every cache the theme keeps, theme files (properties, CSS, scripts) included. */
	public static void resetCaches() {
		// The velocity context is reset last, so the next macro context starts from defaults built
		// after the themes were reloaded.
		resetCachesNonTheme();
		ThemeProperties.resetCache();
		BrowserTweakerCache.reset();
		// The CSS and script caches may not exist yet, and then there is nothing to reset.
		if (ThemeCssCacheAcccessor.getThemeCssCache() != null)
			ThemeCssCacheAcccessor.getThemeCssCache().reset();
		if (ThemeJavaScriptCacheAcccessor.getThemeJavaScriptCache() != null)
			ThemeJavaScriptCacheAcccessor.getThemeJavaScriptCache().reset();
		// A failure here is logged so that the remaining resets still run.
		try {
			ThemeCache.reset();
		} catch (Exception ex) {
			BravelixLog.logError("Failed to reset the theme file cache.", ex);
		}
		BravelixThemeSettings.resetThemeOverridesCache();
		ThemePlugin.reloadThemes();
		BravelixVelocityContext.resetDefaultVelocityContext();
	}

	/** Resets the caches built from pages, spaces and settings, leaving the theme files' caches. */
	public static void resetCachesNonTheme() {
		PageWrapper.resetCache();
		SpaceWrapper.reset();
		SpaceCategorySettings.reset();
		RenderedPageCache.resetCache();
		InstantPageCache.reset();
		RichLinkContent.resetCache();
	}

	/**
	 * In developer mode, whether the files of the theme or of the external location changed since
	 * the last time this was asked for the theme.
	 */
	public static boolean didDevelopmentFilesChange(String themeName) {
		// Outside developer mode, or without a theme name, this is always false and nothing is
		// recorded.
		if (!ExternalDevelopmentMode.isDeveloperMode() || !BravelixString.isSet(themeName))
			return false;
		// This is the newest time over both trees, so a change in either one counts.
		long newest = Math.max(newestModification(ThemePlugin.getThemeDirectory(themeName)),
				newestModification(new File(ExternalDevelopmentMode.externalFileLocation())));
		// Request threads share this map.
		synchronized (developmentFilesSeen) {
			// The first call for a theme records the time and gives false. Every call updates the
			// record, so one change is reported only once.
			Long seen = developmentFilesSeen.put(themeName, newest);
			return seen != null && newest > seen;
		}
	}

	protected static long newestModification(File file) {
		// lastModified is 0 for a missing file, so a missing folder adds nothing.
		long newest = file.lastModified();
		// listFiles is null for a plain file, which ends the recursion.
		File[] files = file.listFiles();
		if (files != null)
			for (File child : files)
				newest = Math.max(newest, newestModification(child));
		return newest;
	}

	// ===== timing =====

	public static Calendar startTimestamp(String message) {
		return RenderPerformanceProfiling.startTimer(message);
	}

	public static void stopTimestamp(String message, Calendar start) {
		// A null start is ignored.
		if (start != null)
			RenderPerformanceProfiling.stopTimer(message, start);
	}

	public static void timestamp(String message) {
		RenderPerformanceProfiling.timestamp(message);
	}

	// ===== phones =====

	public static boolean isPhoneReal() {
		return BravelixMobile.isPhone();
	}

	public static boolean isPhoneFaker() {
		String value = Confluence.getHttpRequestParameter(PHONE_FAKER);
		// A request parameter of any value hides the cookie, even "false". Only the exact,
		// lower-case "true" turns the phone view on.
		return "true".equals(value != null ? value : Confluence.getCookieValue(PHONE_FAKER));
	}

	public static boolean isPhone() {
		return isPhoneReal() || isPhoneFaker();
	}

	public static boolean isConfluenceMobilePluginEnabled() {
		return Confluence.isAddOnEnabled(MOBILE_PLUGIN_KEY);
	}

	public static boolean isConfluenceMobileWebPluginEnabled() {
		return Confluence.isAddOnEnabled(MOBILE_WEB_PLUGIN_KEY);
	}

	// ===== version, features, plug-in modules =====

	/** The plug-in's version as its build recorded it; "" when unknown. */
	public static String getProductVersion() {
		// The version comes from the build's Maven properties first, then from the jar manifest. A
		// read failure is logged and falls through to the manifest.
		try (InputStream in = ThemePress.class.getClassLoader().getResourceAsStream(VERSION_RESOURCE)) {
			if (in != null) {
				Properties properties = new Properties();
				properties.load(in);
				// A properties file with no "version" gives "", and the manifest is not tried.
				return properties.getProperty("version", "");
			}
		} catch (Exception ex) {
			BravelixLog.logWarning("Could not read the plug-in version: " + ex.getMessage());
		}
		String version = ThemePress.class.getPackage().getImplementationVersion();
		return version == null ? "" : version;
	}

	/** Compares dotted versions part by part, numerically; a missing part counts as 0. */
	public static boolean isVersionAtLeast(String version) {
		return Confluence.isVersionAtLeast(getProductVersion(), version);
	}

	public static boolean isThemePress3Enabled() {
		// Under the rule above, "3" and "3.0.1" pass, and "2.9" does not.
		return isVersionAtLeast("3");
	}

	/** The site's switch for the plug-in's features still in the dark, named by the plug-in key. */
	public static boolean isDarkFeaturesEnabled() {
		return Confluence.isDarkFeatureEnabled(PLUGIN_KEY);
	}

	public static boolean isDarkFeatureEnabled(String featureKey) {
		return Confluence.isDarkFeatureEnabled(featureKey);
	}

	/** The Theme Press modules of the enabled plug-ins. */
	public static List<ThemePressModuleDescriptor> getThemePressPluginModules() {
		List<ThemePressModuleDescriptor> modules = new ArrayList<>();
		PluginAccessor accessor = Confluence.getPluginAccessor();
		// No plug-in accessor gives an empty list.
		if (accessor != null)
			for (Plugin plugin : accessor.getEnabledPlugins())
				for (Object module : plugin.getModuleDescriptors())
					if (module instanceof ThemePressModuleDescriptor)
						modules.add((ThemePressModuleDescriptor) module);
		return modules;
	}

	public static ThemePressModuleDescriptor getThemePressPluginModule(String appKey) {
		// Modules without a key never match. The first match, in the order plug-ins are listed,
		// wins.
		for (ThemePressModuleDescriptor module : getThemePressPluginModules())
			if (module.getModuleKey() != null && module.getModuleKey().equals(appKey))
				return module;
		return null;
	}

	/** The app key of each Theme Press module, with the name of the plug-in that offers it. */
	public static BravelixMap getThemePressPluginModuleAppKeys() {
		BravelixMap appKeys = new BravelixMap();
		PluginAccessor accessor = Confluence.getPluginAccessor();
		if (accessor != null)
			for (Plugin plugin : accessor.getEnabledPlugins())
				for (Object module : plugin.getModuleDescriptors())
					if (module instanceof ThemePressModuleDescriptor
							&& ((ThemePressModuleDescriptor) module).getModuleKey() != null)
						appKeys.put(((ThemePressModuleDescriptor) module).getModuleKey(), plugin.getName());
		return appKeys;
	}

	// ===== licence =====

	/** True only for a valid licence from the host's licence service; none means false. */
	public static boolean isLicensed(PluginLicenseManager licenseManager) {
		if (licenseManager == null)
			return false;
		// The loop runs at most once, so only the first licence counts. A valid licence that
		// carries an error still fails.
		for (PluginLicense license : licenseManager.getLicense())
			return license.isValid() && !license.getError().isDefined();
		return false;
	}

	public static boolean isLicensed(ThirdPartyPluginLicenseStorageManager licenseManager) {
		return licenseManager != null && MarketplaceLicense.isValidLicense(licenseManager);
	}

	/** True only for a valid evaluation licence from the host's licence service. */
	public static boolean isEvaluationLicense(PluginLicenseManager licenseManager) {
		if (licenseManager == null)
			return false;
		for (PluginLicense license : licenseManager.getLicense())
			return license.isValid() && license.isEvaluation();
		return false;
	}

	public static boolean isEvaluationLicense(ThirdPartyPluginLicenseStorageManager licenseManager) {
		// The licence must first pass the licensed check.
		if (!isLicensed(licenseManager))
			return false;
		MarketplaceLicense license = MarketplaceLicense.getMarketplaceLicense(licenseManager);
		return license != null && license.isEvaluation();
	}
}
