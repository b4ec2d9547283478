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
import com.atlassian.confluence.pages.persistence.dao.DraftDao;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.user.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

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

	/** The month's calendar of the space's blog posts, from the posts given. */
	public static BlogPostsCalendar blogPostsCalendar(Calendar month, List<BlogPost> posts, Space space) {
		return new BlogPostsCalendar(month, posts, space);
	}

	/** A copy of the page with the same id and version, as it stands now. */
	public static AbstractPage clone(AbstractPage page) {
		return (AbstractPage) page.clone();
	}

	public static BlogPost createBlogPost(Space space, String title, String body, Calendar createDate) {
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
		post.setLastModificationDate(modificationDate == null ? post.getCreationDate() : modificationDate.getTime());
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
		page.setLastModificationDate(page.getCreationDate());
		page.setParent(parent);
		getPageManager().saveNewPage(page);
		if (parent != null) {
			parent.addChild(page);
		}
		return page;
	}

	/** The space's newest blog post, or null when it has none. */
	public static BlogPost findLatestBlogPost(String spaceKey) {
		List<BlogPost> posts = blogPostsByDate(spaceKey);
		return posts.isEmpty() ? null : posts.get(posts.size() - 1);
	}

	/** The post made next after this one in its space, or null for the newest. */
	public static BlogPost findNextBlogPost(BlogPost post) {
		List<BlogPost> posts = blogPostsByDate(post.getSpaceKey());
		int index = posts.indexOf(getCurrent(post));
		return index < 0 || index + 1 >= posts.size() ? null : posts.get(index + 1);
	}

	/** The post made last before this one in its space, or null for the oldest. */
	public static BlogPost findPreviousBlogPost(BlogPost post) {
		List<BlogPost> posts = blogPostsByDate(post.getSpaceKey());
		int index = posts.indexOf(getCurrent(post));
		return index < 1 ? null : posts.get(index - 1);
	}

	/** The space's newest blog post made at or before the date, or null. */
	public static BlogPost findPreviousBlogPost(String spaceKey, Date date) {
		BlogPost found = null;
		for (BlogPost post : blogPostsByDate(spaceKey)) {
			if (!post.getCreationDate().after(date)) {
				found = post;
			}
		}
		return found;
	}

	/** The space's current blog posts, oldest first (by id when made at the same time). */
	protected static List<BlogPost> blogPostsByDate(String spaceKey) {
		List<BlogPost> posts = getAllBlogPosts(getSpace(spaceKey));
		posts.sort(new CreateDateSortOrder(true).thenComparing(ConfluenceEntityObject::getId));
		return posts;
	}

	/** The current pages and blog posts of the space; none for no space. */
	public static List<AbstractPage> getAllAbstractPages(Space space) {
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
		String day = postDate == null ? null : new SimpleDateFormat("yyyyMMdd").format(postDate);
		for (BlogPost post : getAllBlogPosts(getSpace(spaceKey))) {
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
		String title = spaceKeyAndTitle.contains("#")
				? spaceKeyAndTitle.substring(0, spaceKeyAndTitle.indexOf('#')) : spaceKeyAndTitle;
		int colon = title.indexOf(':');
		if (colon > 0) {
			return getPage(title.substring(0, colon).trim(), title.substring(colon + 1).trim());
		}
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
		savePageWithoutPermissionCheck(page, body, versionComment, notifyWatchers, false);
	}

	/**
	 * Saves the body as the page's next version, the version saved over staying reachable as a
	 * historical version. The host keeps no watchers to notify.
	 */
	public static void savePageWithoutPermissionCheck(AbstractPage page, String body, String versionComment,
			boolean notifyWatchers, boolean minorEdit) {
		AbstractPage current = getCurrent(page);
		AbstractPage original = clone(current);
		current.setBodyAsString(body);
		current.setVersionComment(versionComment == null ? "" : versionComment);
		DefaultSaveContext context = new DefaultSaveContext();
		context.setMinorEdit(minorEdit);
		getPageManager().saveContentEntity(current, original, context);
	}

	public static void updatePage(AbstractPage page, String body, String versionComment, boolean notifyWatchers) {
		savePageWithoutPermissionCheck(page, body, versionComment, notifyWatchers, false);
	}

	// ===== spaces =====

	/** A space that grants no permission to anyone, for its maker to grant as needed. */
	public static Space createPrivateSpace(String key, String name, String description) {
		return createSpace(key, name, description, true);
	}

	/** A site space with a home page; unless private, everyone may view it. */
	public static Space createSpace(String key, String name, String description, boolean isPrivate) {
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
		Date weekAgo = new Date(System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000);
		List<Space> spaces = new ArrayList<Space>();
		for (Space space : getAllSpaces()) {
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

	// ===== labels =====

	// ===== attachments, images =====

	// ===== search =====

	// ===== rendering, storage format, macros, velocity =====

	// ===== request, URLs, cookies =====

	// ===== site, system, plug-ins, service accessors =====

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
