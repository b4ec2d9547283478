/* Stand-in for the Confluence host: finds the drafts held in the content store. */
package com.atlassian.confluence.pages.persistence.dao;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.PageManager;

import java.util.ArrayList;
import java.util.List;

public class DraftDao {

	protected final PageManager pageManager;

	public DraftDao(PageManager pageManager) {
		this.pageManager = pageManager;
	}

	/** Every user's drafts, oldest first. */
	public List<Draft> findAll() {
		List<Draft> drafts = new ArrayList<>();
		for (ContentEntityObject entity : pageManager.getAllContent()) {
			if (entity instanceof Draft) {
				drafts.add((Draft) entity);
			}
		}
		return drafts;
	}

	public List<Draft> getAllDraftsForSpace(String spaceKey) {
		List<Draft> drafts = new ArrayList<>();
		for (Draft draft : findAll()) {
			if (draft.getDraftSpaceKey() != null && draft.getDraftSpaceKey().equals(spaceKey)) {
				drafts.add(draft);
			}
		}
		return drafts;
	}
}
