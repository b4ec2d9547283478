/*
 * Stand-in for the Confluence host: the store of all content in memory (pages, blog posts,
 * comments, attachments, drafts and historical versions), by id.
 */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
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

	public List<Page> getPages(Space space, boolean currentOnly) {
		return getCurrent(Page.class, space);
	}
}
