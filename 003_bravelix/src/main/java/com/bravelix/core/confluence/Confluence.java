package com.bravelix.core.confluence;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.BlogPostsCalendar;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.DraftManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.PageViewManager;
import com.atlassian.confluence.pages.persistence.dao.DraftDao;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.SpaceLabelManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.FileUploadManager;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchFilter;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.filter.SubsetResultFilter;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.LabelQuery;
import com.atlassian.confluence.search.v2.query.MacroUsageQuery;
import com.atlassian.confluence.search.v2.searchfilter.ContentPermissionsSearchFilter;
import com.atlassian.confluence.search.v2.searchfilter.SpacePermissionsSearchFilter;
import com.atlassian.confluence.search.v2.sort.CreatedSort;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.content.render.xhtml.StorageFormatCleaner;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.diff.Differ;
import com.atlassian.confluence.macro.browser.MacroParameterTypeParser;
import com.atlassian.confluence.setup.struts.ConfluenceVelocityManager;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.diffs.MergerManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.RenderContext;
import com.bravelix.core.log.BravelixLog;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.DarkFeatureManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.security.GateKeeper;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.struts.xsrf.XsrfTokenGenerator;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserKey;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.bravelix.core.util.BravelixList;
import com.opensymphony.module.propertyset.PropertySet;

import java.security.SecureRandom;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.TreeMap;

import java.text.SimpleDateFormat;
import java.util.Date;
import com.bravelix.core.util.BravelixString;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import java.util.HashMap;
import java.util.Properties;

import org.apache.velocity.VelocityContext;

/**
 * The plug-in's one way into the host: static calls over the host's managers, which it finds by
 * their bean names.
 */
public class Confluence {

	/**
	 * Every manager getter here goes through this bean-name lookup, which runs afresh on each
	 * call; nothing is cached in this class.
	 */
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

	/** The month's calendar of the space's blog posts, from the posts given. */
	public static BlogPostsCalendar blogPostsCalendar(Calendar month, List<BlogPost> posts, Space space) {
		return new BlogPostsCalendar(month, posts, space);
	}

	/** A copy of the page with the same id and version, as it stands now. */
	public static AbstractPage clone(AbstractPage page) {
		return (AbstractPage) page.clone();
	}

	public static BlogPost createBlogPost(Space space, String title, String body, Calendar createDate) {
		// The same date is used for both creation and last change.
		return createBlogPost(space, title, body, createDate, createDate);
	}

	/** Posts a blog entry dated at the create date; a null date means now. */
	public static BlogPost createBlogPost(Space space, String title, String body, Calendar createDate,
			Calendar modificationDate) {
		BlogPost post = new BlogPost();
		post.setSpace(space);
		post.setTitle(title);
		post.setBodyAsString(body);
		post.setCreationDate(createDate == null ? new Date() : createDate.getTime());
		// With no modification date, the post counts as last changed when it was made, so both
		// dates are equal.
		post.setLastModificationDate(modificationDate == null ? post.getCreationDate() : modificationDate.getTime());
		// This returns what saveNewPage gives back, while createPage returns the object it built.
		return getPageManager().saveNewPage(post);
	}

	public static Page createPage(Space space, String title, String body, boolean notifyWatchers, Page parent) {
		return createPage(space, title, body, notifyWatchers, parent, null);
	}

	/**
	 * Creates a page under the parent (at the top of the space when null), created at the date
	 * given (a null date means now). The host keeps no watchers to notify.
	 */
	public static Page createPage(Space space, String title, String body, boolean notifyWatchers, Page parent,
			Calendar createDate) {
		Page page = new Page();
		page.setSpace(space);
		page.setTitle(title);
		page.setBodyAsString(body);
		page.setCreationDate(createDate == null ? new Date() : createDate.getTime());
		// A new page counts as last changed at the moment it was made.
		page.setLastModificationDate(page.getCreationDate());
		page.setParent(parent);
		// Both sides of the link are set: the page's parent above, and the parent's child list
		// below, after the save.
		getPageManager().saveNewPage(page);
		if (parent != null) {
			parent.addChild(page);
		}
		return page;
	}

	/** The space's newest blog post, or null when it has none. */
	public static BlogPost findLatestBlogPost(String spaceKey) {
		List<BlogPost> posts = blogPostsByDate(spaceKey);
		// blogPostsByDate lists the oldest first, so the newest post is the last element.
		return posts.isEmpty() ? null : posts.get(posts.size() - 1);
	}

	/** The post made next after this one in its space, or null for the newest. */
	public static BlogPost findNextBlogPost(BlogPost post) {
		List<BlogPost> posts = blogPostsByDate(post.getSpaceKey());
		// The list holds current posts only, so the post is turned into its current version before
		// the lookup. A post not in the list gives -1, and so null.
		int index = posts.indexOf(getCurrent(post));
		return index < 0 || index + 1 >= posts.size() ? null : posts.get(index + 1);
	}

	/** The post made last before this one in its space, or null for the oldest. */
	public static BlogPost findPreviousBlogPost(BlogPost post) {
		List<BlogPost> posts = blogPostsByDate(post.getSpaceKey());
		int index = posts.indexOf(getCurrent(post));
		// index < 1 covers both a post that is not found (-1) and the oldest post (0).
		return index < 1 ? null : posts.get(index - 1);
	}

	/** The space's newest blog post made at or before the date, or null. */
	public static BlogPost findPreviousBlogPost(String spaceKey, Date date) {
		BlogPost found = null;
		for (BlogPost post : blogPostsByDate(spaceKey)) {
			// "Not after" means at or before, so a post made exactly at the date counts. The list
			// is oldest first, so the last match kept is the newest one.
			if (!post.getCreationDate().after(date)) {
				found = post;
			}
		}
		return found;
	}

	/** The space's current blog posts, oldest first (by id when made at the same time). */
	protected static List<BlogPost> blogPostsByDate(String spaceKey) {
		List<BlogPost> posts = getAllBlogPosts(getSpace(spaceKey));
		// Ties on the creation date are broken by id, so posts with equal dates keep one order
		// between calls, and the next/previous lookups visit each of them once.
		posts.sort(new CreateDateSortOrder(true).thenComparing(ConfluenceEntityObject::getId));
		return posts;
	}

	/** The current pages and blog posts of the space; none for no space. */
	public static List<AbstractPage> getAllAbstractPages(Space space) {
		// A null space must not reach getCurrent, which other code here calls with null to mean
		// every space.
		return space == null ? new ArrayList<AbstractPage>() : getPageManager().getCurrent(AbstractPage.class, space);
	}

	public static List<BlogPost> getAllBlogPosts(Space space) {
		return space == null ? new ArrayList<BlogPost>() : getPageManager().getCurrent(BlogPost.class, space);
	}

	public static List<Page> getAncestors(String pageId) {
		return getAncestors(getPageOrBlogPost(pageId));
	}

	/** From the top of the page tree down to the page's parent; none for a blog post. */
	public static List<Page> getAncestors(AbstractPage page) {
		return page instanceof Page ? ((Page) page).getAncestors() : new ArrayList<Page>();
	}

	/** The space's blog post with the title made on the day of the post date (any day when null). */
	public static BlogPost getBlogPost(String spaceKey, String title, Date postDate) {
		// Days are compared as yyyyMMdd text in the JVM's default time zone. A new
		// SimpleDateFormat is made for each use because the class is not thread-safe.
		String day = postDate == null ? null : new SimpleDateFormat("yyyyMMdd").format(postDate);
		for (BlogPost post : getAllBlogPosts(getSpace(spaceKey))) {
			// Titles are compared exactly, case included, and the first match in the host's order
			// wins.
			if (post.getTitle().equals(title)
					&& (day == null || day.equals(new SimpleDateFormat("yyyyMMdd").format(post.getCreationDate())))) {
				return post;
			}
		}
		return null;
	}

	public static String getBodyAsString(ContentEntityObject content) {
		return content == null ? null : content.getBodyAsString();
	}

	/** Any content by its id as a string; null when it is no number or no content has it. */
	public static ContentEntityObject getContentEntity(String id) {
		try {
			// trim lets " 123 " through. A null id throws at trim and is answered with null, as is
			// a number too large for a long.
			return getPageManager().getById(Long.parseLong(id.trim()));
		} catch (NumberFormatException | NullPointerException ex) {
			return null;
		}
	}

	public static ContentPropertyManager getContentPropertyManager() {
		return (ContentPropertyManager) component("contentPropertyManager");
	}

	/** The current version of the page, whichever version is given. */
	public static AbstractPage getCurrent(AbstractPage page) {
		return page == null ? null : (AbstractPage) page.getLatestVersion();
	}

	public static DraftDao getDraftDao() {
		return (DraftDao) component("draftDao");
	}

	public static DraftManager getDraftManager() {
		return (DraftManager) component("draftManager");
	}

	public static PageViewManager getPageViewManager() {
		return (PageViewManager) component("pageViewManager");
	}

	/** The pages and blog posts the current user viewed and may still view, the last viewed first. */
	public static List<AbstractPage> recentlyViewed() {
		ConfluenceUser user = getConfluenceUser();
		return getPermissionManager().getPermittedEntities(user, Permission.VIEW, getPageViewManager().getRecentlyViewed(user));
	}

	/** A value stored on the content under the key, or null. */
	public static String getMetaData(ContentEntityObject content, String key) {
		return content == null ? null : getContentPropertyManager().getStringProperty(content, key);
	}

	/** A null value removes the key. */
	public static void setMetaData(ContentEntityObject content, String key, String value) {
		getContentPropertyManager().setStringProperty(content, key, value);
	}

	public static String getRawData(String key, AbstractPage page) {
		return getMetaData(page, key);
	}

	public static void saveRawData(String key, String value, AbstractPage page) {
		setMetaData(page, key, value);
	}

	/** The version after this one, or null for the current version. */
	public static AbstractPage getNextVersion(AbstractPage page) {
		return page == null ? null : (AbstractPage) getPageManager().getOtherVersion(page, page.getVersion() + 1);
	}

	/** The version before this one, or null for the first. */
	public static AbstractPage getPreviousVersion(AbstractPage page) {
		return page == null ? null : (AbstractPage) getPageManager().getOtherVersion(page, page.getVersion() - 1);
	}

	/** The page's version with the number given; the page itself when it has no such version. */
	public static AbstractPage getPageVersion(AbstractPage page, int version) {
		ContentEntityObject other = getPageManager().getOtherVersion(page, version);
		return other instanceof AbstractPage ? (AbstractPage) other : page;
	}

	public static Page getOrCreatePage(Space space, String title, String body, boolean notifyWatchers) {
		return getOrCreatePage(space, title, body, notifyWatchers, null, null, null);
	}

	/** The space's page with the title, made with the body, parent and dates given when it is missing. */
	public static Page getOrCreatePage(Space space, String title, String body, boolean notifyWatchers, Page parent,
			Calendar createDate, Calendar updateDate) {
		Page page = getPage(space, title);
		if (page == null) {
			page = createPage(space, title, body, notifyWatchers, parent, createDate);
			if (updateDate != null) {
				page.setLastModificationDate(updateDate.getTime());
			}
		}
		return page;
	}

	public static Page getOrCreatePageWithWikiMarkup(Space space, String title, String wikiMarkup,
			boolean notifyWatchers) {
		return getOrCreatePageWithWikiMarkup(space, title, wikiMarkup, notifyWatchers, null, null, null);
	}

	/** As getOrCreatePage, the body of a new page given in wiki markup. */
	public static Page getOrCreatePageWithWikiMarkup(Space space, String title, String wikiMarkup,
			boolean notifyWatchers, Page parent, Calendar createDate, Calendar updateDate) {
		Page page = getPage(space, title);
		// The page is looked for first, so the wiki markup is converted only when a page is
		// actually to be made.
		return page != null ? page : getOrCreatePage(space, title, migrateWikiMarkupToStorage(wikiMarkup, null),
				notifyWatchers, parent, createDate, updateDate);
	}

	/**
	 * The version of the page that the current request asks for with its pageVersion parameter;
	 * the page itself when it asks for none.
	 */
	public static AbstractPage getVersionForUserRequest(AbstractPage page) {
		String version = getHttpRequestParameter("pageVersion");
		// Only a run of digits is accepted, so "-1" or "+2" gives the page itself. A run too large
		// for an int makes parseInt throw.
		if (page == null || version == null || !version.trim().matches("[0-9]+")) {
			return page;
		}
		// The version is looked up from the current version, so a historical page that is passed
		// in still reaches any of its versions.
		return getPageVersion(getCurrent(page), Integer.parseInt(version.trim()));
	}

	/** The page or blog post that the attachment is on. */
	public static AbstractPage getPage(Attachment attachment) {
		return attachment.getContainer() instanceof AbstractPage ? (AbstractPage) attachment.getContainer() : null;
	}

	/** The page or blog post that the comment is on. */
	public static AbstractPage getPage(Comment comment) {
		return comment.getContainer() instanceof AbstractPage ? (AbstractPage) comment.getContainer() : null;
	}

	public static Page getPage(Space space, String title) {
		return space == null ? null : getPage(space.getKey(), title);
	}

	/** The current page of the space with the title, or null. */
	public static Page getPage(String spaceKey, String title) {
		return spaceKey == null || title == null ? null : getPageManager().getPage(spaceKey, title);
	}

	public static int getPageCount(Space space) {
		return getPageManager().getCurrent(Page.class, space).size();
	}

	/**
	 * The page named "KEY:Title" or, without a key, the first page with the title in any space;
	 * an "#anchor" after the title is left out.
	 */
	public static Page getPageFromSpaceKeyAndTitle(String spaceKeyAndTitle) {
		if (spaceKeyAndTitle == null) {
			return null;
		}
		// Everything from the first '#' on is dropped, then the text is split at the first ':'.
		// For example, "KEY:Title#part" gives space KEY and title "Title".
		String title = spaceKeyAndTitle.contains("#")
				? spaceKeyAndTitle.substring(0, spaceKeyAndTitle.indexOf('#')) : spaceKeyAndTitle;
		int colon = title.indexOf(':');
		// A colon at index 0 is not taken as a separator: ":Title" is looked for whole, colon
		// included, as a title in every space.
		if (colon > 0) {
			return getPage(title.substring(0, colon).trim(), title.substring(colon + 1).trim());
		}
		// Null asks for the current pages of every space, so this loop grows with the size of the
		// site.
		for (Page page : getPageManager().getCurrent(Page.class, null)) {
			if (page.getTitle().equals(title.trim())) {
				return page;
			}
		}
		return null;
	}

	/** A page or blog post (of any version) by its id; null when there is none. */
	public static AbstractPage getPageOrBlogPost(long id) {
		return getPageManager().getAbstractPage(id);
	}

	public static AbstractPage getPageOrBlogPost(String id) {
		ContentEntityObject content = getContentEntity(id);
		return content instanceof AbstractPage ? (AbstractPage) content : null;
	}

	public static Page getParent(Page page) {
		return page == null ? null : page.getParent();
	}

	public static String getSpaceKey(AbstractPage page) {
		return page == null ? null : page.getSpaceKey();
	}

	public static String getSpaceKeyFromPage(String pageId) {
		return getSpaceKey(getPageOrBlogPost(pageId));
	}

	/** The title people see; "" for no content. */
	public static String getTitle(ContentEntityObject content) {
		return content == null ? "" : content.getDisplayTitle();
	}

	public static String getTitle(Space space) {
		return space == null ? "" : space.getDisplayTitle();
	}

	public static boolean isBlog(AbstractPage page) {
		return page instanceof BlogPost;
	}

	public static boolean isDeleted(AbstractPage page) {
		return page != null && page.isDeleted();
	}

	/** True for a version that is not the current one. */
	public static boolean isHistorical(AbstractPage page) {
		return page != null && !page.isLatestVersion();
	}

	public static boolean isHomePage(AbstractPage page) {
		return page instanceof Page && ((Page) page).isHomePage();
	}

	public static boolean isPage(AbstractPage page) {
		return page instanceof Page;
	}

	public static boolean isPage(String pageId) {
		return isPage(getPageOrBlogPost(pageId));
	}

	/** Renames the page, which saves it as a new version. */
	public static void savePageTitle(Page page, String title) {
		getPageManager().renamePage(page, title);
	}

	public static void savePageWithoutPermissionCheck(AbstractPage page, String body, String versionComment,
			boolean notifyWatchers) {
		// A major edit.
		savePageWithoutPermissionCheck(page, body, versionComment, notifyWatchers, false);
	}

	/**
	 * Saves the body as the page's next version, the version saved over staying reachable as a
	 * historical version. The host keeps no watchers to notify.
	 */
	public static void savePageWithoutPermissionCheck(AbstractPage page, String body, String versionComment,
			boolean notifyWatchers, boolean minorEdit) {
		AbstractPage current = getCurrent(page);
		// The copy is taken before setBodyAsString, so it still holds the old body that the host
		// keeps as the previous version.
		AbstractPage original = clone(current);
		current.setBodyAsString(body);
		current.setVersionComment(versionComment == null ? "" : versionComment);
		DefaultSaveContext context = new DefaultSaveContext();
		// Only the minor-edit flag is set on the save context; notifyWatchers plays no part in it.
		context.setMinorEdit(minorEdit);
		getPageManager().saveContentEntity(current, original, context);
	}

	/**
	 * Saves as the current user, who must be allowed to edit the page.
	 */
	public static void savePage(AbstractPage page, String body, String versionComment, boolean notifyWatchers) {
		savePage(page, body, versionComment, notifyWatchers, false);
	}

	public static void savePage(AbstractPage page, String body, String versionComment, boolean notifyWatchers,
			boolean minorEdit) {
		// The check runs against the page as given, while the save goes to its current version.
		if (!canEdit(page)) {
			throw new IllegalStateException(getUsername() + " may not edit " + page);
		}
		savePageWithoutPermissionCheck(page, body, versionComment, notifyWatchers, minorEdit);
	}

	public static void updatePage(AbstractPage page, String body, String versionComment, boolean notifyWatchers) {
		// No edit check is made, unlike savePage, and the save is always a major edit.
		savePageWithoutPermissionCheck(page, body, versionComment, notifyWatchers, false);
	}

	// ===== spaces =====

	/** A space that grants no permission to anyone, for its maker to grant as needed. */
	public static Space createPrivateSpace(String key, String name, String description) {
		return createSpace(key, name, description, true);
	}

	/** A site space with a home page; unless private, everyone may view it. */
	public static Space createSpace(String key, String name, String description, boolean isPrivate) {
		// This always makes a site (global) space, never a personal one.
		Space space = getSpaceManager().createSpace(key, name, description, SpaceType.GLOBAL);
		if (!isPrivate) {
			space.addPermission(new SpacePermission(SpacePermission.VIEWSPACE_PERMISSION, space, null, null));
		}
		return space;
	}

	/** Every space, by name. */
	public static List<Space> getAllSpaces() {
		return getSpaceManager().getAllSpaces();
	}

	/** The spaces made in the last week, newest first. */
	public static List<Space> newSpaces() {
		// 7L makes the product a long: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
		Date weekAgo = new Date(System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000);
		List<Space> spaces = new ArrayList<Space>();
		for (Space space : getAllSpaces()) {
			// The test is strictly after, so a space made exactly a week ago is left out.
			if (space.getCreationDate().after(weekAgo)) {
				spaces.add(space);
			}
		}
		spaces.sort(new CreateDateSortOrder(false));
		return spaces;
	}

	/** The user's personal space, or null when the user has none. */
	public static Space getPersonalSpace(User user) {
		Space space = getSpace(getPersonalSpaceKey(user));
		// Only a personal space counts, so a site space whose key happens to be "~" plus the name
		// is not returned.
		return space != null && space.isPersonal() ? space : null;
	}

	/** "~" and the user name. */
	public static String getPersonalSpaceKey(User user) {
		return user == null ? null : "~" + user.getName();
	}

	public static Space getSpace(String spaceKey) {
		return getSpaceManager().getSpace(spaceKey);
	}

	public static Space getSpace(AbstractPage page) {
		return page == null ? null : page.getSpace();
	}

	/** The text of the space's description, or null for no space. */
	public static String getSpaceDescription(String spaceKey) {
		Space space = getSpace(spaceKey);
		return space == null ? null : space.getDescription().getBodyAsString();
	}

	public static Page getSpaceHomePage(Space space) {
		return space == null ? null : space.getHomePage();
	}

	public static Page getSpaceHomePage(String spaceKey) {
		return getSpaceHomePage(getSpace(spaceKey));
	}

	/** The space's name, or null for no space. */
	public static String getSpaceName(String spaceKey) {
		Space space = getSpace(spaceKey);
		return space == null ? null : space.getName();
	}

	public static boolean isSpace(String spaceKey) {
		return getSpace(spaceKey) != null;
	}

	public static List<String> spaceKeysFromSpaces(List<Space> spaces) {
		List<String> keys = new ArrayList<String>();
		for (Space space : spaces) {
			keys.add(space.getKey());
		}
		return keys;
	}

	// ===== users, groups, permissions =====

	private static final SecureRandom TOKEN_RANDOM = new SecureRandom();

	public static UserAccessor getUserAccessor() {
		return (UserAccessor) component("userAccessor");
	}

	public static GroupManager getGroupManager() {
		return (GroupManager) component("groupManager");
	}

	protected static PermissionManager getPermissionManager() {
		return (PermissionManager) component("permissionManager");
	}

	protected static ContentPermissionManager getContentPermissionManager() {
		return (ContentPermissionManager) component("contentPermissionManager");
	}

	/** The user of the current request; null when anonymous. */
	public static ConfluenceUser getConfluenceUser() {
		return AuthenticatedUserThreadLocal.get();
	}

	/** Null for a null or unknown name. */
	public static ConfluenceUser getConfluenceUser(String username) {
		return getUserAccessor().getUserByName(username);
	}

	public static ConfluenceUser getConfluenceUserByUserKey(String userKey) {
		return userKey == null ? null : getUserAccessor().getUserByKey(new UserKey(userKey));
	}

	public static ConfluenceUser getUser() {
		return getConfluenceUser();
	}

	public static ConfluenceUser getUser(String username) {
		return getConfluenceUser(username);
	}

	/** Null when anonymous. */
	public static String getUsername() {
		ConfluenceUser user = getConfluenceUser();
		return user == null ? null : user.getName();
	}

	public static boolean isAnonymousUser() {
		return getConfluenceUser() == null;
	}

	/** True when a user has this name. */
	public static boolean isUsernameValid(String username) {
		return getConfluenceUser(username) != null;
	}

	/**
	 * Creates the user and puts it in the groups. Null, with nothing created, when the name is
	 * blank or taken or one of the groups does not exist.
	 */
	public static User createUser(String username, String fullName, String email, String password,
			String[] groupNames) {
		List<Group> groups = new ArrayList<>();
		// Every group is resolved before the user is made, so a missing group stops the call with
		// no user created.
		for (String groupName : groupNames == null ? new String[0] : groupNames) {
			Group group = getGroup(groupName);
			if (group == null) {
				return null;
			}
			groups.add(group);
		}
		User user = getUserAccessor().createUser(username, fullName, email, password);
		try {
			// A null user skips the memberships. A failure on one group ends the loop: the user
			// stays created, keeps the groups added before it, and is still returned.
			for (Group group : user == null ? new ArrayList<Group>() : groups) {
				getGroupManager().addMembership(group, user);
			}
		} catch (EntityException ex) {
			BravelixLog.logError("Could not add new user " + username + " to a group.", ex);
		}
		return user;
	}

	public static void setPassword(User user, String password) throws EntityException {
		getUserAccessor().alterPassword(user, password);
	}

	/** A random token of 32 hexadecimal digits, for links sent to users. */
	public static String generateToken() {
		// 16 random bytes give 128 bits, which HexFormat writes as 32 lowercase hex digits.
		byte[] bytes = new byte[16];
		TOKEN_RANDOM.nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}

	/** Null for a null or unknown name. */
	public static Group getGroup(String groupName) {
		return getGroupManager().getGroup(groupName);
	}

	/** True when a group has this name. */
	public static boolean isValidConfluenceGroupName(String groupName) {
		return getGroup(groupName) != null;
	}

	/** An unknown group throws. */
	public static void addUserToGroup(User user, Group group) throws EntityException {
		getGroupManager().addMembership(group, user);
	}

	public static void addUserToGroup(User user, String groupName) throws EntityException {
		addUserToGroup(user, getGroup(groupName));
	}

	public static void removeUserFromGroup(User user, String groupName) throws EntityException {
		getGroupManager().removeMembership(getGroup(groupName), user);
	}

	/** False for no user or no group. */
	public static boolean isGroupMember(User user, Group group) {
		return getGroupManager().hasMembership(group, user);
	}

	public static boolean isGroupMember(User user, String groupName) {
		return isGroupMember(user, getGroup(groupName));
	}

	/** Whether the current user is in one of the groups. */
	public static boolean isGroupMember(List<String> groupNames) {
		for (String groupName : groupNames) {
			// An empty list gives false; the current user is looked up again for each group.
			if (isGroupMember(getConfluenceUser(), groupName)) {
				return true;
			}
		}
		return false;
	}

	/** The group's members in name order; deactivated users only when asked for. */
	@SuppressWarnings("unchecked")
	public static BravelixList getGroupMembers(Group group, boolean includeDeactivated) {
		BravelixList members = new BravelixList();
		try {
			for (String username : getGroupManager().getMemberNames(group)) {
				ConfluenceUser user = getConfluenceUser(username);
				// Names that no longer resolve to a user are skipped.
				if (user != null && (includeDeactivated || !getUserAccessor().isDeactivated(user))) {
					members.add(user);
				}
			}
		} catch (EntityException ex) {
			// an unknown group has no members
		}
		return members;
	}

	public static ConfluenceUserPreferences getUserPreferences(User user) {
		return getUserAccessor().getConfluenceUserPreferences(user);
	}

	/** Nothing is kept for an anonymous user. */
	public static void setUserTimeZone(User user, TimeZone timeZone) {
		getUserPreferences(user).setTimeZone(timeZone);
	}

	/** The current user's zone; the system's when anonymous or none is chosen. */
	public static TimeZone getUserTimeZone() {
		return getUserPreferences(getConfluenceUser()).getTimeZone();
	}

	/** The user's profile fields (phone, department, ...) by field name, in name order. */
	public static Map<String, String> getUserProfileDetails(User user) {
		Map<String, String> details = new TreeMap<>();
		PropertySet properties = getUserAccessor().getPropertySet(user);
		if (properties != null) {
			for (Object key : properties.getKeys(UserAccessor.PROFILE_PREFIX)) {
				// The profile prefix is cut from each key, and the TreeMap sorts by the shortened
				// names.
				details.put(((String) key).substring(UserAccessor.PROFILE_PREFIX.length()),
						properties.getString((String) key));
			}
		}
		return details;
	}

	/** The path of the user's profile picture, under the context path. */
	public static String getUserLogo(ConfluenceUser user) {
		return getUserAccessor().getUserProfilePicture(user).getUriReference();
	}

	/** The current user's profile picture. */
	public static ProfilePictureInfo getProfilePictureInfo() {
		return getUserAccessor().getUserProfilePicture(getConfluenceUser());
	}

	public static boolean isConfluenceAdministrator() {
		return getPermissionManager().isConfluenceAdministrator(getConfluenceUser());
	}

	/** Whether the current user has the permission on a space, page or attachment. */
	public static boolean hasPermission(Permission permission, Object target) {
		// A null target gives false before the host is asked.
		return target != null && getPermissionManager().hasPermission(getConfluenceUser(), permission, target);
	}

	public static boolean canRead(AbstractPage abstractPage) {
		return hasPermission(Permission.VIEW, abstractPage);
	}

	public static boolean canEdit(AbstractPage abstractPage) {
		return hasPermission(Permission.EDIT, abstractPage);
	}

	/** Whether the current user may create and edit pages in the space. */
	public static boolean canEdit(String spaceKey) {
		return hasPermission(Permission.EDIT, getSpaceManager().getSpace(spaceKey));
	}

	public static boolean canEditPage(String pageIdString) {
		try {
			// A null id gives false before parsing. An id of no page reaches canEdit as null and
			// gives false through hasPermission.
			return pageIdString != null
					&& canEdit(getPageManager().getAbstractPage(Long.parseLong(pageIdString.trim())));
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	public static boolean canCreate(String spaceKey) {
		return canEdit(spaceKey);
	}

	public static boolean canReadSpace(String spaceKey) {
		return hasPermission(Permission.VIEW, getSpaceManager().getSpace(spaceKey));
	}

	/** The space's own administer permission; site administrators are not space administrators by that. */
	public static boolean canAdministerSpace(Space space) {
		return hasPermission(Permission.ADMINISTER, space);
	}

	public static boolean canAdministerSpace(String spaceKey) {
		return canAdministerSpace(getSpaceManager().getSpace(spaceKey));
	}

	public static boolean canRemove(Attachment attachment) {
		return hasPermission(Permission.REMOVE, attachment);
	}

	/** Held by name, through a group, or granted to anyone. */
	public static boolean hasSpacePermission(String permissionType, Space space, ConfluenceUser user) {
		return getPermissionManager().hasSpacePermission(permissionType, space, user);
	}

	/** Granted to the user by name, not through a group. */
	public static boolean hasSpacePermissionAsUser(String permissionType, Space space, User user) {
		for (SpacePermission permission : space == null || user == null ? new ArrayList<SpacePermission>()
				: space.getPermissions()) {
			// Permission types must match exactly, while user names are compared
			// case-insensitively. A null space or user walks an empty list, and so gives false.
			if (permission.getType().equals(permissionType) && permission.isUserPermission()
					&& permission.getUser().getName().equalsIgnoreCase(user.getName())) {
				return true;
			}
		}
		return false;
	}

	/** Granted to the group itself. */
	public static boolean hasSpacePermissionForGroup(String permissionType, Space space, String groupName) {
		for (SpacePermission permission : space == null || groupName == null ? new ArrayList<SpacePermission>()
				: space.getPermissions()) {
			// Group names are compared case-insensitively, with only the given name trimmed.
			if (permission.getType().equals(permissionType) && permission.isGroupPermission()
					&& permission.getGroup().equalsIgnoreCase(groupName.trim())) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasAllSpacePermissions(List<String> permissionTypes, Space space, ConfluenceUser user) {
		for (String permissionType : permissionTypes) {
			if (!hasSpacePermission(permissionType, space, user)) {
				return false;
			}
		}
		return true;
	}

	/** Grants the user by name each permission not yet granted to it by name. */
	public static void grantSpacePermissions(List<String> permissionTypes, Space space, ConfluenceUser user) {
		for (String permissionType : permissionTypes) {
			// Types already granted to the user by name are skipped, so repeated calls add no
			// duplicates. A grant through a group does not count, so a by-name grant is added
			// beside it.
			if (!hasSpacePermissionAsUser(permissionType, space, user)) {
				space.addPermission(SpacePermission.createUserSpacePermission(permissionType, space, user));
			}
		}
	}

	/** The users granted a permission in the space by name, each once. */
	public static List<User> getUsersWithSpacePermissions(Space space) {
		List<User> users = new ArrayList<>();
		for (SpacePermission permission : space.getPermissions()) {
			// contains relies on the users' equals, so a user with several permissions appears
			// once.
			if (permission.isUserPermission() && !users.contains(permission.getUser())) {
				users.add(permission.getUser());
			}
		}
		return users;
	}

	/** The children of the page that the current user can view, in order. */
	public static List<Page> getPermittedChildren(Page page) {
		return getPermissionManager().getPermittedEntities(getConfluenceUser(), Permission.VIEW,
				page == null ? new ArrayList<Page>() : page.getChildren());
	}

	/** The space's top-level pages that the current user can view, by position, then title. */
	public static List<Page> getPermittedChildren(Space space) {
		List<Page> topLevel = new ArrayList<>();
		for (Page page : space == null ? new ArrayList<Page>() : getPageManager().getPages(space, true)) {
			if (page.getParent() == null) {
				topLevel.add(page);
			}
		}
		// Pages without a position sort after every positioned one (MAX_VALUE). A null title
		// compares as the text "null".
		topLevel.sort(Comparator.comparing((Page page) -> page.getPosition() == null ? Integer.MAX_VALUE
				: page.getPosition()).thenComparing(page -> String.valueOf(page.getTitle()),
						String.CASE_INSENSITIVE_ORDER));
		// The list is sorted before the view check is applied.
		return getPermissionManager().getPermittedEntities(getConfluenceUser(), Permission.VIEW, topLevel);
	}

	public static boolean hasPermittedChildren(Page page) {
		return !getPermittedChildren(page).isEmpty();
	}

	/** The spaces the current user can view, archived ones included, by name. */
	public static List<Space> getViewableSpaces() {
		return getPermissionManager().getPermittedEntities(getConfluenceUser(), Permission.VIEW,
				getSpaceManager().getAllSpaces());
	}

	public static List<Space> permittedSpaces() {
		return getViewableSpaces();
	}

	/* Page restrictions: the page's own, as JSON arrays of names, and replaced from lists of names. */

	public static String getViewPermissionsUserString(AbstractPage abstractPage) {
		return restrictionNames(abstractPage, ContentPermission.VIEW_PERMISSION, true);
	}

	public static String getEditPermissionsUserString(AbstractPage abstractPage) {
		return restrictionNames(abstractPage, ContentPermission.EDIT_PERMISSION, true);
	}

	public static String getViewPermissionsGroupString(AbstractPage abstractPage) {
		return restrictionNames(abstractPage, ContentPermission.VIEW_PERMISSION, false);
	}

	public static String getEditPermissionsGroupString(AbstractPage abstractPage) {
		return restrictionNames(abstractPage, ContentPermission.EDIT_PERMISSION, false);
	}

	public static void syncViewPermissionsUsers(AbstractPage abstractPage, List<String> usernames) {
		syncRestrictions(abstractPage, ContentPermission.VIEW_PERMISSION, true, usernames);
	}

	public static void syncEditPermissionsUsers(AbstractPage abstractPage, List<String> usernames) {
		syncRestrictions(abstractPage, ContentPermission.EDIT_PERMISSION, true, usernames);
	}

	public static void syncViewPermissionsGroups(AbstractPage abstractPage, List<String> groupNames) {
		syncRestrictions(abstractPage, ContentPermission.VIEW_PERMISSION, false, groupNames);
	}

	public static void syncEditPermissionsGroups(AbstractPage abstractPage, List<String> groupNames) {
		syncRestrictions(abstractPage, ContentPermission.EDIT_PERMISSION, false, groupNames);
	}

	protected static String restrictionNames(AbstractPage abstractPage, String type, boolean users) {
		StringBuilder json = new StringBuilder("[");
		for (ContentPermission restriction : getContentPermissionManager().getContentPermissions(abstractPage, type)) {
			// Keeps user entries when users is true, and group entries otherwise.
			if (restriction.isUserPermission() == users) {
				String name = users ? restriction.getUserName() : restriction.getGroupName();
				// A comma is needed once anything follows the "[". Only backslash and double quote
				// are escaped, so a group named a"b gives ["a\"b"].
				json.append(json.length() > 1 ? "," : "").append('"')
						.append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			}
		}
		return json.append(']').toString();
	}

	/** Replaces the user (or group) restrictions of one type, keeping the others. */
	protected static void syncRestrictions(AbstractPage abstractPage, String type, boolean users, List<String> names) {
		List<ContentPermission> restrictions = new ArrayList<>();
		for (ContentPermission restriction : getContentPermissionManager().getContentPermissions(abstractPage, type)) {
			// Entries of the other kind are kept unchanged; every entry of this kind is dropped
			// and rebuilt from the names.
			if (restriction.isUserPermission() != users) {
				restrictions.add(restriction);
			}
		}
		// Repeated names are dropped as given, before trimming, and the first-given order is kept.
		for (String name : new LinkedHashSet<>(names)) {
			// Null and blank names are skipped, so an empty or all-blank list removes every
			// restriction of this kind.
			if (name != null && !name.isBlank()) {
				restrictions.add(users ? ContentPermission.createUserPermission(type, name.trim())
						: ContentPermission.createGroupPermission(type, name.trim()));
			}
		}
		// The whole set for this type is written at once, the kept entries of the other kind
		// included.
		getContentPermissionManager().setContentPermissions(abstractPage, type, restrictions);
	}

	// ===== labels =====
	/** The content the current user marked as a favourite and may still view, most recently changed first. */
	public static List<ContentEntityObject> favoriteContent() {
		ConfluenceUser user = getConfluenceUser();
		// An anonymous user gets an empty list without the host being asked.
		return user == null ? new ArrayList<ContentEntityObject>()
				: getPermissionManager().getPermittedEntities(user, Permission.VIEW, getLabelManager().getFavouriteContent(user));
	}

	/** The spaces the current user marked as a favourite and may still view, by name; a list the caller may change. */
	public static List<Space> favoriteSpaces() {
		ConfluenceUser user = getConfluenceUser();
		return user == null ? new ArrayList<Space>()
				: getPermissionManager().getPermittedEntities(user, Permission.VIEW, getLabelManager().getFavouriteSpaces(user));
	}

	public static LabelManager getLabelManager() {
		return (LabelManager) component("labelManager");
	}

	public static SpaceLabelManager getSpaceLabelManager() {
		return (SpaceLabelManager) component("spaceLabelManager");
	}

	public static void addLabel(String labelName, ContentEntityObject content) {
		getLabelManager().addLabel(content, new Label(labelName));
	}

	/** Space labels are the space's categories: team labels on its description. */
	public static void addSpaceLabels(List<String> labelNames, Space space) {
		for (String name : labelNames) {
			getLabelManager().addLabel(space.getDescription(), new Label(name, Label.TEAM));
		}
	}

	/** The names of the content's global labels, in the order they were added. */
	public static List<String> getLabelNames(ContentEntityObject content) {
		List<String> names = new ArrayList<String>();
		if (content != null) {
			for (Label label : content.getLabels()) {
				// Only the global namespace counts, so team and other labels are left out.
				if (Label.GLOBAL.equals(label.getNamespace())) {
					names.add(label.getName());
				}
			}
		}
		return names;
	}

	/** The content's label names, separated by spaces; "" for none. */
	public static String getLabelString(ContentEntityObject content) {
		return String.join(" ", getLabelNames(content));
	}

	/** The space's categories, separated by commas. */
	public static String getLabelString(Space space) {
		List<String> names = new ArrayList<String>();
		for (Label label : getSpaceLabelManager().getTeamLabelsOnSpace(space.getKey())) {
			names.add(label.getName());
		}
		return String.join(", ", names);
	}

	/**
	 * Gives the content exactly the labels of the string (names separated by spaces or commas):
	 * missing ones are added, others removed.
	 */
	public static void syncLabels(ContentEntityObject content, String labelString) {
		List<Label> wanted = new ArrayList<Label>();
		for (String name : BravelixString.splitCommaOrSpaceSeparated(labelString)) {
			wanted.add(new Label(name));
		}
		// The loop walks a copy, so removals may change the content's own list without disturbing
		// it.
		for (Label label : new ArrayList<Label>(content.getLabels())) {
			// Only global labels are removed, and labels of other namespaces stay. Whether a label
			// is wanted is decided by Label equality.
			if (Label.GLOBAL.equals(label.getNamespace()) && !wanted.contains(label)) {
				getLabelManager().removeLabel(content, label);
			}
		}
		for (Label label : wanted) {
			// Every wanted label is added again, including ones the content already carries.
			getLabelManager().addLabel(content, label);
		}
	}

	public static boolean hasLabel(ContentEntityObject content, String labelName) {
		// A blank name gives false. The test builds a label from the name alone and relies on
		// Label equality.
		return content != null && BravelixString.isSet(labelName) && content.getLabels().contains(new Label(labelName));
	}

	public static boolean hasLabels(ContentEntityObject content) {
		return !getLabelNames(content).isEmpty();
	}

	/** True when the content carries every one of the labels. */
	public static boolean hasLabels(ContentEntityObject content, List<String> labelNames) {
		for (String name : labelNames) {
			if (!hasLabel(content, name)) {
				return false;
			}
		}
		return true;
	}

	public static boolean hasAnyLabel(ContentEntityObject content, List<String> labelNames) {
		for (String name : labelNames) {
			if (hasLabel(content, name)) {
				return true;
			}
		}
		return false;
	}

	/** The pages carrying at least one of the labels, in their order; all of them when no label is given. */
	public static List<AbstractPage> filterByLabels(List<AbstractPage> pages, List<String> labelNames) {
		List<AbstractPage> kept = new ArrayList<AbstractPage>();
		for (AbstractPage page : pages) {
			// An empty label list keeps every page.
			if (labelNames.isEmpty() || hasAnyLabel(page, labelNames)) {
				kept.add(page);
			}
		}
		return kept;
	}

	/**
	 * The label of that name, looked for first among space categories (team labels), then among
	 * global labels; null when nothing carries such a label.
	 */
	public static Label findLabel(String labelName) {
		if (!BravelixString.isSet(labelName)) {
			return null;
		}
		// A team label (category) is looked for first, then a label found by the name alone.
		Label team = getLabelManager().getLabel(new Label(labelName, Label.TEAM));
		return team != null ? team : getLabelManager().getLabel(labelName);
	}

	/** The current pages and blog posts of the space (of every space for none) with any of the labels. */
	public static List<AbstractPage> searchPagesByLabel(String spaceKey, List<Label> labels) {
		Space space = BravelixString.isSet(spaceKey) ? getSpaceManager().getSpace(spaceKey) : null;
		List<AbstractPage> found = new ArrayList<AbstractPage>();
		// A key that is set but names no space gives nothing rather than every space; only an
		// unset key means all spaces.
		if (BravelixString.isSet(spaceKey) && space == null) {
			return found;
		}
		for (AbstractPage page : getPageManager().getCurrent(AbstractPage.class, space)) {
			// Any one shared label keeps the page, compared by Label equality.
			if (!Collections.disjoint(page.getLabels(), labels)) {
				found.add(page);
			}
		}
		return found;
	}

	public static boolean spaceHasCategory(String spaceKey, String category) {
		return BravelixString.isSet(category)
				&& getSpaceLabelManager().getTeamLabelsOnSpace(spaceKey).contains(new Label(category, Label.TEAM));
	}

	public static boolean spaceHasAnyCategory(String spaceKey, List<String> categories) {
		for (String category : categories) {
			if (spaceHasCategory(spaceKey, category)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The spaces with at least one of the categories and none of the excluded ones (given as
	 * names), by name.
	 */
	public static List<Space> spacesWithCategories(List<String> categories, List<?> excludedCategories) {
		List<Space> spaces = new ArrayList<Space>();
		for (Space space : getSpaceManager().getAllSpaces()) {
			boolean excluded = false;
			for (Object excludedCategory : excludedCategories) {
				// |= keeps checking the remaining excluded categories after a match.
				// String.valueOf turns each entry, null included, into text.
				excluded |= spaceHasCategory(space.getKey(), String.valueOf(excludedCategory));
			}
			if (!excluded && spaceHasAnyCategory(space.getKey(), categories)) {
				spaces.add(space);
			}
		}
		return spaces;
	}

	/** Every category that some space has, sorted. */
	public static List<String> getSpaceCategoriesAsStrings() {
		Set<String> categories = new TreeSet<String>();
		for (Space space : getSpaceManager().getAllSpaces()) {
			for (Label label : getSpaceLabelManager().getTeamLabelsOnSpace(space.getKey())) {
				categories.add(label.getName());
			}
		}
		return new ArrayList<String>(categories);
	}

	// ===== attachments, images =====
	public static AttachmentManager getAttachmentManager() {
		return (AttachmentManager) component("attachmentManager");
	}

	public static FileUploadManager getFileUploadManager() {
		return (FileUploadManager) component("fileUploadManager");
	}

	/** The page's attachments, in the order they were added; none for no page. */
	public static List<Attachment> getAttachments(AbstractPage page) {
		List<Attachment> attachments = new ArrayList<Attachment>();
		if (page != null) {
			for (Attachment attachment : page.getAttachments()) {
				// Deleted attachments are skipped.
				if (!attachment.isDeleted()) {
					attachments.add(attachment);
				}
			}
		}
		return attachments;
	}

	/** The page's attachment of that file name, or null. */
	public static Attachment getAttachment(AbstractPage page, String fileName) {
		for (Attachment attachment : getAttachments(page)) {
			if (attachment.getFileName().equals(fileName)) {
				return attachment;
			}
		}
		return null;
	}

	public static boolean pageHasAttachment(AbstractPage page, String fileName) {
		return getAttachment(page, fileName) != null;
	}

	/** An image is an attachment whose media type is image/..., or, with none, whose file name ends as one. */
	public static List<Attachment> getImageAttachments(AbstractPage page) {
		List<Attachment> images = new ArrayList<Attachment>();
		for (Attachment attachment : getAttachments(page)) {
			String mediaType = attachment.getMediaType();
			// When the media type is present it alone decides; the file-name test is used only
			// when there is none. The name test ignores case and needs the extension at the very
			// end: "a.PNG" matches, "a.png.txt" does not.
			if (mediaType != null ? mediaType.startsWith("image/")
					: attachment.getFileName().toLowerCase().matches(".*\\.(png|jpe?g|gif|svg|bmp|webp)")) {
				images.add(attachment);
			}
		}
		return images;
	}

	public static List<String> getImageAttachmentNames(AbstractPage page) {
		List<String> names = new ArrayList<String>();
		for (Attachment attachment : getImageAttachments(page)) {
			names.add(attachment.getFileName());
		}
		return names;
	}

	/** The page's image of that file name, or of that name without its extension; null if none. */
	public static Attachment getImageAttachment(AbstractPage page, String name) {
		for (Attachment image : getImageAttachments(page)) {
			String fileName = image.getFileName();
			int dot = fileName.lastIndexOf('.');
			// The base name is cut at the last dot, so "a.b.png" has base "a.b". dot > 0 keeps
			// ".png" from having an empty base name. The first match wins.
			if (fileName.equals(name) || (dot > 0 && fileName.substring(0, dot).equals(name))) {
				return image;
			}
		}
		return null;
	}

	/** The image in the attachment's bytes, or null when there are none or they hold no image. */
	public static BufferedImage readImageAttachment(Attachment attachment) {
		InputStream data = attachment == null ? null : getAttachmentManager().getAttachmentData(attachment);
		if (data == null) {
			return null;
		}
		// The stream is closed whether reading succeeds or not. ImageIO.read gives null for bytes
		// in no format it knows.
		try (InputStream in = data) {
			return ImageIO.read(in);
		} catch (IOException ex) {
			return null;
		}
	}

	public static BufferedImage readImageAttachment(AbstractPage page, String fileName) {
		return readImageAttachment(getAttachment(page, fileName));
	}

	public static void removeAttachment(Attachment attachment) {
		getAttachmentManager().removeAttachmentFromServer(attachment);
	}

	/** Copies each attachment of one page, bytes, comment and labels, onto another. */
	public static void copyAttachments(AbstractPage from, AbstractPage to) {
		for (Attachment attachment : getAttachments(from)) {
			Attachment copy = new Attachment(attachment.getFileName(), attachment.getMediaType(),
					attachment.getFileSize(), attachment.getComment());
			// The copy is added to the target page before its bytes are saved.
			to.addAttachment(copy);
			InputStream data = getAttachmentManager().getAttachmentData(attachment);
			// Missing data is saved as zero bytes, so the copy still exists.
			try (InputStream in = data == null ? new ByteArrayInputStream(new byte[0]) : data) {
				getAttachmentManager().saveAttachment(copy, null, in);
			} catch (IOException ex) {
				// An IO failure stops the copy partway, and the attachments already copied stay.
				throw new UncheckedIOException("Could not copy " + attachment, ex);
			}
			for (Label label : attachment.getLabels()) {
				getLabelManager().addLabel(copy, label);
			}
		}
	}

	/** The attachment's comment; "" for none. */
	public static String getComment(Attachment attachment) {
		return attachment.getComment() == null ? "" : attachment.getComment();
	}

	public static void setComment(Attachment attachment, String comment) {
		attachment.setComment(comment);
	}

	/** The path under the context path at which the host serves the attachment; null for none. */
	public static String attachmentDownloadPath(Attachment attachment) {
		return attachment == null ? null : attachment.getDownloadPath();
	}

	/** The download path of the page's attachment of that name; null when the page has none such. */
	public static String attachmentDownloadPath(AbstractPage page, String fileName) {
		return attachmentDownloadPath(getAttachment(page, fileName));
	}

	/** The host serves an image's thumbnail under /download/thumbnails/ instead of /download/attachments/. */
	public static String attachmentImageThumbnailDownloadPath(String downloadPath) {
		// Only a leading /download/attachments/ is changed, and any other path comes back
		// unchanged, including one with the context path in front.
		return downloadPath == null ? null : downloadPath.replaceFirst("^/download/attachments/", "/download/thumbnails/");
	}

	/** The path (under the context path) of the attachment's page showing the attachment in its preview. */
	public static String getAttachmentPreviewURL(Attachment attachment) {
		ContentEntityObject page = attachment.getContainer();
		String pagePath = page.getUrlPath();
		// The value "/pageId/attachmentId/fileName" is URL-encoded whole, slashes included. For
		// example, page 12, attachment 34, "a b.png" give "%2F12%2F34%2Fa+b.png". '&' joins it
		// when the path already has a query.
		return pagePath + (pagePath.contains("?") ? "&" : "?") + "preview="
				+ URLEncoder.encode("/" + page.getId() + "/" + attachment.getId() + "/" + attachment.getFileName(),
						StandardCharsets.UTF_8);
	}

	/** The download path of the space's logo: the home page's "space-logo" image, or the host's default logo. */
	public static String getSpaceLogo(Space space) {
		// A home page with no such image, or no home page at all, gives the default logo.
		// "space-logo.png" matches through the name without its extension.
		Attachment logo = getImageAttachment(space.getHomePage(), "space-logo");
		return logo != null ? attachmentDownloadPath(logo) : "/images/logo/default-space-logo.svg";
	}

	// ===== search =====
	public static SearchManager getSearchManager() {
		return (SearchManager) component("searchManager");
	}

	/** The page or blog post that the search result stands for; null for other content. */
	public static AbstractPage getPageOrBlogPost(SearchResult result) {
		String handle = String.valueOf(result.getHandle());
		// The id is taken as the text after the last '-' of the handle's string form; text that is
		// not a number makes parseLong throw.
		return getPageManager().getAbstractPage(Long.parseLong(handle.substring(handle.lastIndexOf('-') + 1)));
	}

	/** The attachments of the space with the label, newest first, at most max of them. */
	public static SearchResults findAttachmentsByLabel(String spaceKey, String labelName, int max) {
		// All three conditions must hold: the label, the attachment type and the space.
		return search(new BooleanQuery(Arrays.asList(new LabelQuery(labelName),
				new ContentTypeQuery(Arrays.asList(ContentTypeEnum.ATTACHMENT)),
				new InSpaceQuery(Collections.singleton(spaceKey))), null, null), CreatedSort.DESCENDING, max);
	}

	/**
	 * The pages and blog posts with every one of the labels, in the space (in every space when none
	 * is given), newest first, at most max of them.
	 */
	public static SearchResults findPagesByLabel(String spaceKey, List<String> labelNames, int max) {
		List<SearchQuery> must = new ArrayList<SearchQuery>();
		for (String name : labelNames) {
			must.add(new LabelQuery(name));
		}
		// With an empty label list, only the type (and space) conditions remain, so every page and
		// post in scope matches.
		must.add(new ContentTypeQuery(Arrays.asList(ContentTypeEnum.PAGE, ContentTypeEnum.BLOG)));
		if (BravelixString.isSet(spaceKey)) {
			must.add(new InSpaceQuery(Collections.singleton(spaceKey)));
		}
		return search(new BooleanQuery(must, null, null), CreatedSort.DESCENDING, max);
	}

	/** The pages and blog posts whose bodies use the macro, most recently changed first. */
	public static SearchResults findPagesUsingMacro(String macroKey) {
		return search(new BooleanQuery(Arrays.asList(new MacroUsageQuery(macroKey),
				new ContentTypeQuery(Arrays.asList(ContentTypeEnum.PAGE, ContentTypeEnum.BLOG))), null, null), null, -1);
	}

	/** The host's search reads the content as it is stored, so there is never a queue to wait for. */
	public static void flushIndexQueue(boolean waitForCompletion) {
	}

	protected static SearchResults search(SearchQuery query, SearchSort sort, int max) {
		// Every search is narrowed by content and space permissions, so the results are what the
		// current user may see.
		SearchFilter filter = ContentPermissionsSearchFilter.getInstance().and(SpacePermissionsSearchFilter.getInstance());
		try {
			// The subset starts at result 0 and holds at most max results.
			return getSearchManager().search(new ContentSearch(query, sort, filter, new SubsetResultFilter(0, max)));
		} catch (InvalidSearchException ex) {
			// A rejected query surfaces as an unchecked exception that keeps the cause.
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}

	// ===== rendering, storage format, macros, velocity =====

	public static XhtmlContent getXhtmlContent() {
		return (XhtmlContent) component("xhtmlContent");
	}

	public static Renderer getViewRenderer() {
		return (Renderer) component("viewRenderer");
	}

	public static StorageFormatCleaner getStorageFormatCleaner() {
		return (StorageFormatCleaner) component("storageFormatCleaner");
	}

	public static MacroParameterTypeParser getMacroParameterTypeParser() {
		return (MacroParameterTypeParser) component("macroParameterTypeParser");
	}

	public static MergerManager getMergerManager() {
		return (MergerManager) component("mergerManager");
	}

	public static Differ getHtmlDiffer() {
		return (Differ) component("htmlDiffer");
	}

	/** The page may be null: content rendered for no page. */
	public static RenderContext getRenderContext(AbstractPage page) {
		return new RenderContext(page);
	}

	public static ConversionContext getConversionContext(AbstractPage page) {
		return new DefaultConversionContext(getRenderContext(page));
	}

	/** Renders the page's body for the page itself. */
	public static String render(AbstractPage page) {
		return render(page, page);
	}

	public static String render(long pageId) {
		return render(getPageManager().getAbstractPage(pageId));
	}

	public static String render(String spaceKey, String pageTitle) {
		return render(getPageManager().getPage(spaceKey, pageTitle));
	}

	/** Renders the page's body as if it were the body of the page with the given id. */
	public static String render(AbstractPage page, String contextPageId) {
		AbstractPage contextPage = null;
		try {
			// A null or non-numeric id is logged, and rendering goes on with no context page
			// instead of stopping.
			contextPage = getPageManager().getAbstractPage(Long.parseLong(contextPageId.trim()));
		} catch (NullPointerException | NumberFormatException ex) {
			BravelixLog.logWarning("Not a page id: " + contextPageId);
		}
		return render(page, contextPage);
	}

	public static String render(AbstractPage page, AbstractPage contextPage) {
		// No page gives "" instead of failing.
		return page == null ? "" : render(page.getBodyAsString(), contextPage);
	}

	/** Renders storage format to HTML, with the macros in it run for the context page. */
	public static String render(String storageFormat, AbstractPage contextPage) {
		return getViewRenderer().render(storageFormat, getConversionContext(contextPage));
	}

	/** A macro without a storage form renders as nothing. */
	public static String render(MacroDefinition macro, AbstractPage contextPage) {
		try {
			return render(macroAsStorage(contextPage, macro), contextPage);
		} catch (XhtmlException ex) {
			BravelixLog.logError("Unable to render " + macro, ex);
			return "";
		}
	}

	public static String macroAsStorage(AbstractPage page, MacroDefinition macro) throws XhtmlException {
		return getXhtmlContent().convertMacroDefinitionToStorage(macro, getConversionContext(page));
	}

	public static String macroToStorageFormat(MacroDefinition macro, AbstractPage page) throws XhtmlException {
		return macroAsStorage(page, macro);
	}

	public static String migrateWikiMarkupToStorage(String wikiMarkup, AbstractPage page) {
		return getXhtmlContent().convertWikiToStorage(wikiMarkup, getConversionContext(page));
	}

	/** Storage format in the form the editor edits. */
	public static String convertToEditorContent(String storageFormat, AbstractPage page) throws XhtmlException {
		FormatConverter converter = (FormatConverter) component("formatConverter");
		return converter.convertToEditorFormat(storageFormat, getRenderContext(page));
	}

	/** The rendered body of the page's first excerpt macro, or "" when it has none. */
	public static String getExcerpt(AbstractPage page) {
		if (page == null) {
			return "";
		}
		final ConversionContext context = getConversionContext(page);
		final List<MacroDefinition> excerpts = new ArrayList<MacroDefinition>();
		try {
			// The callback only collects excerpt macros. It puts each macro back as its own
			// storage form, and the returned text is not used.
			getXhtmlContent().replaceMacroDefinitionsWithString(page.getBodyAsString(), context, macro -> {
				if ("excerpt".equalsIgnoreCase(macro.getName())) {
					excerpts.add(macro);
				}
				return getXhtmlContent().convertMacroDefinitionToStorage(macro, context);
			});
		} catch (XhtmlException ex) {
			BravelixLog.logError("Unable to read the excerpt of " + page, ex);
		}
		// Only the first excerpt counts; its body is rendered as storage format for the page.
		return excerpts.isEmpty() ? "" : render(excerpts.get(0).getBodyText(), page);
	}

	/**
	 * The id the host gives a heading: the heading's text without white space, after the page
	 * title without white space and a hyphen, e.g. "Home-GettingStarted".
	 */
	public static String anchorTitleFor(String fragment) {
		// \s removes every white-space character, so "Getting Started" gives "GettingStarted";
		// case and punctuation stay.
		return fragment == null ? "" : fragment.replaceAll("\\s", "");
	}

	public static String anchorTitleFor(AbstractPage page, String fragment) {
		// Without a page, only the fragment is used. With a page titled "Home", "Getting Started"
		// gives "Home-GettingStarted".
		return page == null ? anchorTitleFor(fragment) : anchorTitleFor(page.getTitle()) + "-" + anchorTitleFor(fragment);
	}

	public static String anchorTitleFor(String pageIdAsString, String fragment) {
		AbstractPage page = null;
		try {
			page = getPageManager().getAbstractPage(Long.parseLong(pageIdAsString.trim()));
		} catch (NullPointerException | NumberFormatException ex) {
			BravelixLog.logWarning("Not a page id: " + pageIdAsString);
		}
		return anchorTitleFor(page, fragment);
	}

	/** HTML-encoded, so that a request value can be shown and used safely; null stays null. */
	public static String webSafe(String text) {
		return text == null ? null : HtmlUtil.htmlEncode(text);
	}

	/** Renders the Velocity template at the classpath location with just the given context. */
	public static String getRenderedVelocityTemplate(String templateName, Map<String, Object> context) {
		return VelocityUtils.getRenderedTemplate(templateName, context);
	}

	/** Renders the Velocity template at the classpath location, the host's context under the given one. */
	public static String renderWithVelocityContext(String templateName, Map<String, Object> context) {
		return VelocityUtils.getRenderedTemplate(templateName,
				new VelocityContext(new HashMap<String, Object>(context), ConfluenceVelocityManager.getConfluenceVelocityContext()));
	}

	/** Renders Velocity template text, with the properties as its context. */
	public static String getRenderedVelocityContent(String templateText, Properties properties) {
		return VelocityUtils.getRenderedContent(templateText, properties);
	}

	/** Renders Velocity template text; text that Velocity cannot render comes back as it was. */
	public static String renderSafeVelocityTemplate(String templateText, Map<?, ?> context) {
		try {
			return VelocityUtils.getRenderedContent(templateText, context);
		} catch (RuntimeException ex) {
			BravelixLog.logWarning("Unable to render Velocity text, kept as it is.", ex);
			return templateText;
		}
	}

	// ===== request, URLs, cookies =====
	/** The request the current thread serves; null outside a request, as in a scheduled job. */
	protected static HttpServletRequest getHttpRequest() {
		return ServletContextThreadLocal.getRequest();
	}

	/** "" outside a request, and for a site served at the root. */
	public static String getContextPath() {
		HttpServletRequest request = getHttpRequest();
		return request == null || request.getContextPath() == null ? "" : request.getContextPath();
	}

	public static String getServletPath() {
		HttpServletRequest request = getHttpRequest();
		return request == null ? null : request.getServletPath();
	}

	/** The path under the context path, without its query. */
	protected static String getRequestPath() {
		HttpServletRequest request = getHttpRequest();
		if (request == null) {
			return "";
		}
		// Servlet path plus path info: "/display" and "/KEY/Title" give "/display/KEY/Title".
		String path = request.getServletPath() == null ? "" : request.getServletPath();
		return request.getPathInfo() == null ? path : path + request.getPathInfo();
	}

	public static Cookie getCookie(String name) {
		HttpServletRequest request = getHttpRequest();
		Cookie[] cookies = request == null ? null : request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// When the browser sends several cookies with the name, the first one wins.
				if (cookie.getName().equals(name)) {
					return cookie;
				}
			}
		}
		return null;
	}

	public static String getCookieValue(String name) {
		Cookie cookie = getCookie(name);
		return cookie == null ? null : cookie.getValue();
	}

	/** Every cookie of the current request by name, to send on with a request of our own. */
	public static Map<String, String> getCookieMap() {
		Map<String, String> map = new LinkedHashMap<>();
		HttpServletRequest request = getHttpRequest();
		Cookie[] cookies = request == null ? null : request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// A later cookie with the same name replaces the value, while the name keeps the
				// place where it was first seen.
				map.put(cookie.getName(), cookie.getValue());
			}
		}
		return map;
	}

	/**
	 * Expires the cookie at the site's root path and, when the site has a context path, at that
	 * path too, since a browser drops a cookie only for the path it was set with.
	 */
	public static void removeCookie(HttpServletResponse response, String name) {
		String contextPath = getContextPath();
		// With context path "/wiki", the cookie is expired at both "/" and "/wiki".
		for (String path : contextPath.isEmpty() ? List.of("/") : List.of("/", contextPath)) {
			Cookie cookie = new Cookie(name, "");
			cookie.setPath(path);
			// A max age of 0 tells the browser to delete the cookie now.
			cookie.setMaxAge(0);
			response.addCookie(cookie);
		}
	}

	public static List<String> getHttpRequestHeaderNames() {
		HttpServletRequest request = getHttpRequest();
		return request == null || request.getHeaderNames() == null ? new ArrayList<>()
				: Collections.list(request.getHeaderNames());
	}

	public static String getHttpRequestHeaderValue(String name) {
		HttpServletRequest request = getHttpRequest();
		return request == null ? null : request.getHeader(name);
	}

	public static String getHttpRequestParameter(String name) {
		HttpServletRequest request = getHttpRequest();
		return request == null ? null : request.getParameter(name);
	}

	/** A reload asks the browser's cache to check again: Cache-Control max-age=0 or no-cache, or Pragma no-cache. */
	public static boolean isBrowserReload() {
		// String.valueOf turns a missing header into "null", which matches none of the tests.
		String cacheControl = String.valueOf(getHttpRequestHeaderValue("Cache-Control")).toLowerCase();
		return cacheControl.contains("max-age=0") || cacheControl.contains("no-cache")
				|| String.valueOf(getHttpRequestHeaderValue("Pragma")).toLowerCase().contains("no-cache");
	}

	/** A page rendered for a client of the host's remote APIs (REST, RPC) rather than for a page view in the site. */
	public static boolean isRemotePageView() {
		String path = getRequestPath();
		// The path is taken under the context path, so "/wiki/rest/..." is already seen here as
		// "/rest/...".
		return path.startsWith("/rest/") || path.startsWith("/rpc/");
	}

	public static boolean isViewingAdminConsole() {
		return getRequestPath().startsWith("/admin/");
	}

	public static String getToken(XsrfTokenGenerator xsrfTokenGenerator, HttpServletRequest request) {
		return xsrfTokenGenerator.generateToken(request);
	}

	public static GateKeeper getGateKeeper() {
		return (GateKeeper) component("gateKeeper");
	}

	/** A text that is not well encoded (a lone '%') is given back as it is. */
	public static String urlDecode(String text) {
		try {
			return HtmlUtil.urlDecode(text);
		} catch (IllegalArgumentException ex) {
			return text;
		}
	}

	/**
	 * The path under the context path at which the site shows a page (/display/KEY/Title) or a
	 * blog post (/display/KEY/yyyy/MM/dd/Title). Slashes in a title are written as
	 * &forwardslash; and &backwardslash;, as the display path converters read them back.
	 */
	protected static String getPagePath(AbstractPage abstractPage) {
		// Slashes are replaced before URL encoding, so the entities are encoded along with the
		// rest of the title.
		String title = abstractPage.getTitle().replace("/", "&forwardslash;").replace("\\", "&backwardslash;");
		String date = abstractPage instanceof BlogPost ? ((BlogPost) abstractPage).getDatePath() + "/" : "";
		return "/display/" + abstractPage.getSpaceKey() + "/" + date + HtmlUtil.urlEncode(title);
	}

	/** The path under the context path of a page, blog post or comment; other content keeps its own. */
	protected static String getContentPath(ContentEntityObject content) {
		// A comment links to its container's path with focusedCommentId and a #comment- anchor,
		// for example "...?focusedCommentId=5#comment-5". A comment with no container falls
		// through to its own URL path.
		if (content instanceof Comment && ((Comment) content).getContainer() != null) {
			String path = getContentPath(((Comment) content).getContainer());
			return path + (path.contains("?") ? "&" : "?") + "focusedCommentId=" + content.getId()
					+ "#comment-" + content.getId();
		}
		return content instanceof AbstractPage ? getPagePath((AbstractPage) content) : content.getUrlPath();
	}

	/** The link a browser in the site follows to the page: context path and page path. */
	public static String getPageURL(AbstractPage abstractPage) {
		return abstractPage == null ? null : getContextPath() + getPagePath(abstractPage);
	}

	/** Absolute: the site's base URL and the page path; else the page path alone. */
	public static String getPageURL(AbstractPage abstractPage, boolean absolute) {
		// The absolute form puts the base URL where the context path would otherwise go.
		return abstractPage == null ? null : (absolute ? getBaseUrl() : "") + getPagePath(abstractPage);
	}

	public static String getPageURL(String pageIdString) {
		try {
			return pageIdString == null ? null
					: getPageURL(getPageManager().getAbstractPage(Long.parseLong(pageIdString.trim())));
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	/** Same as getPageURL for a page or blog post, so both name it by one key. */
	public static String getUrlPath(ContentEntityObject content) {
		return content == null ? null : getContextPath() + getContentPath(content);
	}

	public static String getUrlPath(ConfluenceUser user) {
		return user == null ? null : getContextPath() + "/display/~" + HtmlUtil.urlEncode(user.getName());
	}

	public static String getSpaceURL(Space space) {
		return space == null ? null : getContextPath() + space.getUrlPath();
	}

	public static String getPageLinkHTML(AbstractPage abstractPage) {
		return "<a href=\"" + HtmlUtil.htmlEncode(getPageURL(abstractPage)) + "\">"
				+ HtmlUtil.htmlEncode(abstractPage.getTitle()) + "</a>";
	}

	/**
	 * The page or blog post a link of this site names: /pages/viewpage.action?pageId=N or a
	 * display path, with or without the context path. An absolute link counts only when its host
	 * is the one the current request came to.
	 */
	public static AbstractPage getPageForUrl(String url) {
		if (url == null) {
			return null;
		}
		String path = url.trim();
		int scheme = path.indexOf("://");
		if (scheme >= 0) {
			HttpServletRequest request = getHttpRequest();
			int slash = path.indexOf('/', scheme + 3);
			// Hosts are compared by name only: any port is dropped, and the scheme is not checked.
			// "host:8443" counts as "host".
			String host = path.substring(scheme + 3, slash < 0 ? path.length() : slash).replaceAll(":\\d+$", "");
			// Outside a request, no absolute link counts.
			if (request == null || !host.equalsIgnoreCase(request.getServerName())) {
				return null;
			}
			// A link with nothing after the host means the root.
			path = slash < 0 ? "/" : path.substring(slash);
		}
		String contextPath = getContextPath();
		// Only a path that starts with the context path and a slash loses it, so "/wikipedia" is
		// not cut for context "/wiki".
		if (!contextPath.isEmpty() && path.startsWith(contextPath + "/")) {
			path = path.substring(contextPath.length());
		}
		// pageId may be the first query parameter or come after an '&'.
		Matcher viewPage = Pattern.compile("^/pages/viewpage\\.action\\?(?:.*&)?pageId=(\\d+)").matcher(path);
		if (viewPage.find()) {
			return getPageManager().getAbstractPage(Long.parseLong(viewPage.group(1)));
		}
		// Group 2 is the optional yyyy/MM/dd of a blog post. Group 3 ends at the next '/', '?' or
		// '#', so any further path or query is left out.
		Matcher display = Pattern.compile("^/display/([^/?#]+)/(?:(\\d{4}/\\d{2}/\\d{2})/)?([^/?#]+)").matcher(path);
		if (!display.find()) {
			return null;
		}
		String spaceKey = urlDecode(display.group(1));
		// The text is decoded first and the slash entities are turned back afterwards, the reverse
		// of getPagePath.
		String title = urlDecode(display.group(3)).replace("&forwardslash;", "/").replace("&backwardslash;", "\\");
		if (display.group(2) == null) {
			return getPageManager().getPage(spaceKey, title);
		}
		Space space = getSpaceManager().getSpace(spaceKey);
		for (BlogPost blogPost : space == null ? List.<BlogPost>of() : getPageManager().getCurrent(BlogPost.class, space)) {
			// A post must match both the exact title and the date path.
			if (title.equals(blogPost.getTitle()) && display.group(2).equals(blogPost.getDatePath())) {
				return blogPost;
			}
		}
		return null;
	}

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
		return bootstrapManager != null && isVersionAtLeast(bootstrapManager.getVersion(), version);
	}

	/** Compares dotted versions part by part, numerically; a missing part counts as 0. */
	public static boolean isVersionAtLeast(String have, String want) {
		if (have == null || want == null)
			return false;
		String[] haveParts = have.split("\\.");
		String[] wantParts = want.trim().split("\\.");
		try {
			for (int i = 0; i < Math.max(haveParts.length, wantParts.length); i++) {
				// Only the leading digits of each host part are kept, so "5-rc1" counts as 5. A
				// wanted part must be plain digits. For example, "8.5.3" against "8.5" compares
				// 8=8, 5=5 and 3>0, giving true.
				int h = i < haveParts.length ? Integer.parseInt(haveParts[i].replaceAll("\\D.*", "")) : 0;
				int w = i < wantParts.length ? Integer.parseInt(wantParts[i]) : 0;
				// The first part that differs decides; if every part is equal, the version counts
				// as at least.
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
		// The check runs once a second. The bootstrap manager is looked up again each round, since
		// it may still be null.
		while (bootstrapManager == null || !bootstrapManager.isSetupComplete()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				// The interrupt flag is restored and the method returns, so a return here does not
				// mean setup is complete.
				Thread.currentThread().interrupt();
				return;
			}
			bootstrapManager = getBootstrapManager();
		}
	}

	// ===== i18n, time, locale =====
	/** The locale the browser asks for, else the server's. */
	public static Locale getLocale() {
		HttpServletRequest request = getHttpRequest();
		return request == null || request.getLocale() == null ? Locale.getDefault() : request.getLocale();
	}

	public static TimeZone getSystemTimeZone() {
		return TimeZone.getDefault();
	}

	/** The site's time zone, which is the server's. */
	public static TimeZone getTimeZone() {
		return getSystemTimeZone();
	}

	public static Calendar getTimeNow(TimeZone timeZone) {
		// The host's TimeZone wraps a java.util one, which is what Calendar takes.
		return Calendar.getInstance(timeZone.getWrappedTimeZone());
	}

	public static Calendar getSystemTimeNow() {
		return getTimeNow(getSystemTimeZone());
	}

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

	public static String getText(String key, List<?> args) {
		// A null list means no arguments.
		return getText(key, args == null ? new Object[0] : args.toArray());
	}

	// ===== end =====
}
