/*
 * Stand-in for the Confluence host: the store of all content in memory (pages, blog posts,
 * comments, attachments, drafts and historical versions), by id. Saving content over an
 * original keeps the original as a historical version that points at the current one. Creating,
 * saving pages, blog posts and comments publishes the matching events through the
 * "eventPublisher" component.
 */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.spring.container.ContainerManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PageManager {

	protected final AtomicLong nextId = new AtomicLong(1000);
	protected final Map<Long, ContentEntityObject> content = new ConcurrentHashMap<>();

	/** Gives new content an id and stores it; content that has one is stored again under it. */
	public <T extends ContentEntityObject> T store(T entity) {
		if (entity.getId() == 0) {
			entity.setId(nextId.incrementAndGet());
		}
		content.put(entity.getId(), entity);
		return entity;
	}

	public ContentEntityObject getById(long id) {
		return content.get(id);
	}

	public AbstractPage getAbstractPage(long id) {
		ContentEntityObject entity = content.get(id);
		return entity instanceof AbstractPage ? (AbstractPage) entity : null;
	}

	/** Every piece of content held, historical versions and deleted content included. */
	public List<ContentEntityObject> getAllContent() {
		List<ContentEntityObject> all = new ArrayList<>(content.values());
		all.sort((a, b) -> Long.compare(a.getId(), b.getId()));
		return all;
	}

	/** The current, not deleted pages and blog posts of a space, or of every space when null. */
	public <T extends AbstractPage> List<T> getCurrent(Class<T> type, Space space) {
		List<T> found = new ArrayList<>();
		for (ContentEntityObject entity : getAllContent()) {
			if (type.isInstance(entity) && entity.isLatestVersion() && entity.isCurrent()
					&& (space == null || space.equals(((SpaceContentEntityObject) entity).getSpace()))) {
				found.add(type.cast(entity));
			}
		}
		return found;
	}

	public Page getPage(String spaceKey, String title) {
		for (Page page : getCurrent(Page.class, null)) {
			if (page.getSpaceKey().equals(spaceKey) && page.getTitle().equals(title)) {
				return page;
			}
		}
		return null;
	}

	/**
	 * currentOnly is ignored in this stub, so only current pages come back even with false, unlike
	 * Confluence, which then also returns non-current pages.
	 */
	public List<Page> getPages(Space space, boolean currentOnly) {
		return getCurrent(Page.class, space);
	}

	/** Stores a new page or blog post; it must be in a space, and a page's title must be new in its space. */
	public <T extends AbstractPage> T saveNewPage(T page) {
		if (page.getSpace() == null) {
			throw new IllegalArgumentException("\"" + page.getTitle() + "\" is in no space");
		}
		checkTitle(page, page.getTitle());
		if (page.getCreator() == null) {
			page.setCreator(AuthenticatedUserThreadLocal.get());
		}
		page.setLastModifier(page.getCreator());
		store(page);
		if (page instanceof Page) {
			publish(new PageCreateEvent(this, (Page) page));
		} else if (page instanceof BlogPost) {
			publish(new BlogPostCreateEvent(this, (BlogPost) page));
		}
		return page;
	}

	/**
	 * Saves content; an original given (a copy of the content before the change, as clone()
	 * makes) is kept as the historical version before this one.
	 */
	public void saveContentEntity(ContentEntityObject current, ContentEntityObject original, DefaultSaveContext context) {
		if (original != null && original != current) {
			original.setId(0);
			original.setOriginalVersion(current);
			store(original);
			current.setVersion(original.getVersion() + 1);
		}
		current.setLastModificationDate(new Date());
		current.setLastModifier(AuthenticatedUserThreadLocal.get());
		store(current);
		if (current instanceof Page) {
			publish(new PageUpdateEvent(this, (Page) current));
		} else if (current instanceof BlogPost) {
			publish(new BlogPostUpdateEvent(this, (BlogPost) current));
		} else if (current instanceof Comment) {
			publish(new CommentUpdateEvent(this, (Comment) current));
		}
	}

	/** Saves the page under a new title as a new version. */
	public void renamePage(AbstractPage page, String title) {
		checkTitle(page, title);
		AbstractPage original = (AbstractPage) page.clone();
		page.setTitle(title);
		saveContentEntity(page, original, new DefaultSaveContext());
	}

	public void addComment(AbstractPage page, Comment comment) {
		page.addComment(comment);
		store(comment);
		publish(new CommentCreateEvent(this, comment));
	}

	/** The version of the content with the number given, or null when it has none such. */
	public ContentEntityObject getOtherVersion(ContentEntityObject entity, int version) {
		if (entity == null) {
			return null;
		}
		ContentEntityObject latest = entity.getLatestVersion();
		for (ContentEntityObject other : content.values()) {
			if (other.getLatestVersion() == latest && other.getVersion() == version) {
				return other;
			}
		}
		return null;
	}

	/**
	 * The space's current blog posts, oldest first, made in the same period as the date, the
	 * period being the calendar field Calendar.YEAR, Calendar.MONTH or Calendar.DATE.
	 */
	public List<BlogPost> getBlogPosts(String spaceKey, Calendar date, int period) {
		List<BlogPost> posts = new ArrayList<>();
		Calendar created = (Calendar) date.clone();
		for (BlogPost post : getCurrent(BlogPost.class, null)) {
			created.setTime(post.getCreationDate());
			boolean inPeriod = created.get(Calendar.YEAR) == date.get(Calendar.YEAR)
					&& (period == Calendar.YEAR || created.get(Calendar.MONTH) == date.get(Calendar.MONTH)
					&& (period == Calendar.MONTH || created.get(Calendar.DATE) == date.get(Calendar.DATE)));
			if (inPeriod && post.getSpaceKey().equals(spaceKey)) {
				posts.add(post);
			}
		}
		posts.sort((a, b) -> a.getCreationDate().compareTo(b.getCreationDate()));
		return posts;
	}

	public long getCommentCountOnPage(long pageId) {
		AbstractPage page = getAbstractPage(pageId);
		return page == null ? 0 : page.getComments().stream().filter(ContentEntityObject::isCurrent).count();
	}

	/** The ids of the page's children, each followed by its own descendants, in tree order. */
	public List<Long> getDescendantIds(Page page) {
		List<Long> ids = new ArrayList<>();
		for (Page child : page.getChildren()) {
			ids.add(child.getId());
			ids.addAll(getDescendantIds(child));
		}
		return ids;
	}

	/** The space's current pages that carry view or edit restrictions of their own. */
	public List<Page> getPermissionPages(Space space) {
		com.atlassian.confluence.security.ContentPermissionManager restrictions =
				(com.atlassian.confluence.security.ContentPermissionManager) ContainerManager.getComponent("contentPermissionManager");
		List<Page> restricted = new ArrayList<>();
		for (Page page : getPages(space, true)) {
			if (!restrictions.getContentPermissions(page, com.atlassian.confluence.security.ContentPermission.VIEW_PERMISSION).isEmpty()
					|| !restrictions.getContentPermissions(page, com.atlassian.confluence.security.ContentPermission.EDIT_PERMISSION).isEmpty()) {
				restricted.add(page);
			}
		}
		return restricted;
	}

	protected void checkTitle(AbstractPage page, String title) {
		Page same = page instanceof Page ? getPage(page.getSpaceKey(), title) : null;
		if (same != null && same != page) {
			throw new IllegalArgumentException("A page titled \"" + title + "\" already exists in space " + page.getSpaceKey());
		}
	}

	protected void publish(Object event) {
		Object publisher = ContainerManager.getComponent("eventPublisher");
		if (publisher instanceof EventPublisher) {
			((EventPublisher) publisher).publish(event);
		}
	}
}
