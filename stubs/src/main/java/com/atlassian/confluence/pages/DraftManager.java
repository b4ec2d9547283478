/*
 * Stand-in for the Confluence host: each user's drafts of pages and blog posts, kept in the
 * content store. A draft is found by the page it edits (or "0" for a page not yet created),
 * its owner, the type of content and the space.
 */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.persistence.dao.DraftDao;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class DraftManager {

	protected final PageManager pageManager;
	protected final DraftDao draftDao;

	public DraftManager(PageManager pageManager) {
		this.pageManager = pageManager;
		this.draftDao = new DraftDao(pageManager);
	}

	/** A new draft owned by the user, holding the page's title and body at its current version. */
	public Draft createDraftForPage(AbstractPage page, String username) {
		Draft draft = newDraft(page.getIdAsString(), username, page.getType(), page.getSpaceKey());
		draft.setTitle(page.getTitle());
		draft.setBodyAsString(page.getBodyAsString());
		draft.setPageVersion(page.getVersion());
		return saveDraft(draft);
	}

	public Draft findDraft(String pageId, String username, String type, String spaceKey) {
		for (Draft draft : draftDao.findAll()) {
			if (Objects.equals(draft.getPageId(), pageId) && Objects.equals(draft.getCreatorName(), username)
					&& Objects.equals(draft.getDraftType(), type) && Objects.equals(draft.getDraftSpaceKey(), spaceKey)) {
				return draft;
			}
		}
		return null;
	}

	/** The page id may be given as a number or as a string. */
	public Draft findDraft(Object pageId, User owner, String type, String spaceKey) {
		return owner == null ? null : findDraft(String.valueOf(pageId), owner.getName(), type, spaceKey);
	}

	public List<Draft> findDraftsForUser(User user) {
		List<Draft> drafts = new ArrayList<>();
		for (Draft draft : draftDao.findAll()) {
			if (user != null && user.getName().equals(draft.getCreatorName())) {
				drafts.add(draft);
			}
		}
		return drafts;
	}

	public Draft getDraft(long id) {
		ContentEntityObject entity = pageManager.getById(id);
		return entity instanceof Draft ? (Draft) entity : null;
	}

	/** The user's draft of new content of the type in the space, made when there is none. */
	public Draft getOrCreate(String username, String type, String spaceKey) {
		Draft draft = findDraft(Draft.NEW_PAGE_ID, username, type, spaceKey);
		return draft != null ? draft : saveDraft(newDraft(Draft.NEW_PAGE_ID, username, type, spaceKey));
	}

	public void removeDraft(String pageId, String username, String type, String spaceKey) {
		Draft draft = findDraft(pageId, username, type, spaceKey);
		if (draft != null) {
			removeDraftById(draft.getId());
		}
	}

	public void removeDraftById(long id) {
		if (getDraft(id) != null) {
			pageManager.content.remove(id);
		}
	}

	public Draft saveDraft(Draft draft) {
		return pageManager.store(draft);
	}

	protected Draft newDraft(String pageId, String username, String type, String spaceKey) {
		Draft draft = new Draft();
		draft.setPageId(pageId);
		draft.setCreatorName(username);
		draft.setDraftType(type);
		draft.setDraftSpaceKey(spaceKey);
		draft.setCreationDate(new Date());
		draft.setLastModificationDate(draft.getCreationDate());
		return draft;
	}
}
