/*
 * Declares, without implementing, a contract over Confluence Draft objects tied to pages: lookups
 * by AbstractPage, by a numeric long id or by a space key and title string, plus creation,
 * discard, publishing and boolean status checks. Callers depend only on these signatures, so how
 * drafts are stored or found is left to each implementation.
 */
package com.bravelix.themepress.drafts;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Draft;

import java.util.Date;
import java.util.List;

public interface DraftHandler
	{	
	/**
	 * Creation and publishing methods declare throws Exception, so callers must handle any checked
	 * exception an implementation raises.
	 */
	Draft createDraft(AbstractPage page) throws Exception;
	Draft getDraft(AbstractPage page);
	Draft getDraft(long draftContainerId);
	List<Draft> getDrafts();	
	
	List<Draft> getDrafts(AbstractPage page);	
	
	List<Draft> getDraftsByOtherUsers(long pageId);	
	List<Draft> getDraftsByOtherUsers(AbstractPage page);	

	boolean hasDraft(AbstractPage page);	
	boolean draftForUserIsOutOfDate(AbstractPage page);
	
	void publish(AbstractPage page, String saveContext, boolean minorEdit) throws Exception;

	void discardDraft(long draftContainerId);

	void discardDraft(AbstractPage page);

	void saveTitlePreservingDraft(AbstractPage page, String newTitle);

	Draft createDraft(AbstractPage page, String newDraftTitle,
			String newDraftBody, boolean minorEdit) throws Exception;

	/**
	 * Differs from the previous overload only by an int version number, whose range nothing here
	 * restricts.
	 */
	Draft createDraft(AbstractPage page, String newDraftTitle,
			String newDraftBody, boolean minorEdit, int versionNumber)
			throws Exception;

	ContentEntityObject getPublishedVersion(AbstractPage page);

	/**
	 * Unlike the other publish, it takes its input as one JSON string plus an author name and a
	 * flag, not as an AbstractPage.
	 */
	void publish(String json, String authorName, boolean originalAuthor)
			throws Exception;

	void discardCreatePageDraft(String spaceKey, String replacedEntityTitle);

	Draft getCreatePageDraft(String spaceKey, String replacedEntityTitle);

	List<Draft> getAllDraftsForSpace(String spaceKey);

	ContentEntityObject getVersionForCurrentUser(AbstractPage page);

	boolean canMergeDraft(AbstractPage page);

	String getDraftUsername(AbstractPage page);

	void saveCreationDatePreservingDraft(AbstractPage page, Date creationDate);
	}
