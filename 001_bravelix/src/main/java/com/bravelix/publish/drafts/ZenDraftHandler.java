/*
 * Manages Confluence drafts of pages through a single shared handler instance. Each draft is
 * stored under a draft username: the space's shared draft user when sharing is enabled, otherwise
 * the current user. So lookup, creation and the "other users" filter all depend on
 * getDraftUsername. A draft records the page version it was started from. Comparing that version
 * with the current page decides whether the draft is out of date and whether a three-way merge is
 * needed before publishing. Publishing writes the draft body to the page and then deletes the
 * draft.
 */
package com.bravelix.publish.drafts;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.DraftManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.diffs.MergeResult;
import com.atlassian.user.User;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixDate;
import com.bravelix.core.util.BravelixString;
import com.bravelix.publish.exceptions.PublishConflictException;
import com.bravelix.publish.model.DraftEdit;
import com.bravelix.themepress.drafts.DraftHandler;
import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.util.ThemePress;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ZenDraftHandler implements DraftHandler
	{
	/**
	 * Lazily created by getHandler and reused for all later calls.
	 */
	protected static ZenDraftHandler draftHandler;

	public static ZenDraftHandler getHandler()
		{
		if (draftHandler == null)
			{
			draftHandler = new ZenDraftHandler();
			}
		return draftHandler;
		}

	@Override
	public boolean canMergeDraft(AbstractPage page)
		{
		// Use the latest version of the page.
		page = Confluence.getCurrent(page);

		Draft draft = getDraft(page);
		// A conflict check is needed only when the draft was based on an older page version than
		// the current one.
		boolean hasConflicts = draft != null
			&& draft.getPageVersion() != page.getVersion();
		// Example: the draft started at version 4 and the page is now at 6, so version 4's body is
		// the merge base, the current body is one side and the draft body the other.
		if (hasConflicts)
			{
			// Start with the page version the draft was based on.

			ContentEntityObject originalVersion = Confluence.getPageManager()
				.getOtherVersion(page, draft.getPageVersion());

			// Do a three way merge on the bodies and report whether it
			// merges without conflicts.
			MergeResult result = Confluence.getMergerManager().getMerger()
				.mergeContent(
				originalVersion.getBodyAsString(), page.getBodyAsString(),
				draft.getBodyAsString());

			return !result.hasConflicts();
			}
		// With no draft, or a draft based on the current version, there is nothing to merge.
		return true;
		}

	@Override
	public Draft createDraft(AbstractPage page) throws Exception
		{
		// Uses the page's own body, no version comment and no watcher notification.
		return createDraft(page, ThemePress.getBodyAsString(page), null, false);
		}

	@Override
	public Draft createDraft(
		AbstractPage page, String bodyXHTML, String versionComment,
		boolean shouldNotifyWatchers) throws Exception
		{
		// Records the page's current version as the version the draft is based on.
		return createDraft(page, bodyXHTML, versionComment,
			shouldNotifyWatchers, page.getVersion());
		}

	@Override
	public Draft createDraft(
		AbstractPage page, String bodyXHTML, String versionComment,
		boolean shouldNotifyWatchers, int undraftedVersionNumber)
		throws Exception
		{
		// The permission check comes first, so anonymous users must also be able to edit before
		// their update is applied.
		if (!Confluence.canEdit(page))
			{
			throw new Exception("You don't have permission to edit.");
			}

		/* For anonymous users, just update the page. */
		if (Confluence.isAnonymousUser())
			{
			// Anonymous users get no draft: the page is saved directly and null is returned, so
			// callers must allow for a null draft.
			Confluence.updatePage(page, bodyXHTML, versionComment, false);
			return null;
			}

		/* Get or create draft. Save current version the draft started with. */
		String username = getDraftUsername(page);
		// An existing draft is reused and overwritten; otherwise a new one is created under the
		// draft username, which may be the shared user.
		Draft draft = hasDraft(page) ? getDraft(page)
			: getDraftManager().createDraftForPage(page, username);

		draft.setBodyAsString(bodyXHTML);
		draft.setLastModificationDate(new Date());
		// Stored base version, later compared by draftForUserIsOutOfDate and canMergeDraft.
		draft.setPageVersion(undraftedVersionNumber);

		getDraftManager().saveDraft(draft);

		// The edit history uses the real current user, even when the draft belongs to the shared
		// draft user.
		DraftEdit.addDraftToEditHistory(draft, Confluence.getUsername());

		return draft;
		}

	@Override
	public void discardCreatePageDraft(String pageType, String spaceKey)
		{
		/* drafts for pages not yet created use a page id of zero */
		String parent = "0";
		getDraftManager().removeDraft(parent, Confluence.getUsername(),
			pageType, spaceKey);
		}

	@Override
	public void discardDraft(AbstractPage page)
		{
		removeDraft(getDraft(page));
		}

	@Override
	public void discardDraft(long pageId)
		{
		discardDraft(Confluence.getPageOrBlogPost(pageId));
		}

	public void discardDraftByDraftId(long draftId)
		{
		removeDraft(getDraftByDraftId(draftId));
		}

	public void discardDraftByDraftId(String draftIdAsString)
		{
		// Throws NumberFormatException if the id is not numeric.
		discardDraftByDraftId(Long.parseLong(draftIdAsString));
		}

	@Override
	public boolean draftForUserIsOutOfDate(AbstractPage page)
		{
		// Use the latest version of the page.
		page = Confluence.getCurrent(page);

		Draft draft = getDraft(page);
		// Same test as the first step of canMergeDraft, but it only reports staleness and does no
		// merge.
		return draft != null && draft.getPageVersion() != page.getVersion();
		}

	@Override
	public Draft getCreatePageDraft(String pageType, String dummySpaceKey)
		{
		return getDraftManager()
			.getOrCreate(Confluence.getUsername(), pageType, dummySpaceKey);
		}

	@Override
	public Draft getDraft(AbstractPage page)
		{
		if (page == null)
			{
			return null;
			}
		else if (!Confluence.canEdit(page))
			{
			// Users who cannot edit the page never see a draft, so hasDraft is false for them.
			return null;
			}
		else
			{
			// Keyed by page id, draft username, content type and space key; under sharing all
			// editors resolve to the same draft.
			return getDraftManager().findDraft(page.getIdAsString(),
				getDraftUsername(page), page.getType(),
				Confluence.getSpaceKey(page));
			}
		}

	@Override
	public Draft getDraft(long pageId)
		{
		return getDraft(Confluence.getPageOrBlogPost(pageId));
		}

	public Draft getDraftByDraftId(String draftIdAsString)
		{
		return getDraftByDraftId(Long.parseLong(draftIdAsString));
		}

	public Draft getDraftByDraftId(long draftId)
		{
		return Confluence.getDraftManager().getDraft(draftId);
		}

	/*
	 * Return the count of drafts in spaces where drafts aren't disabled.
	 */

	public int getDraftCount()
		{
		int count = 0;
		for (Draft draft : getDrafts())
			{
			// Drafts in spaces with drafts disabled are not counted, although getDrafts still
			// lists them.
			if (!BravelixThemeSettings
				.isDraftsDisabled(draft.getDraftSpaceKey()))
				{
				count++;
				}
			}
		return count;
		}

	protected DraftManager getDraftManager()
		{
		return Confluence.getDraftManager();
		}

	@Override
	public List<Draft> getDrafts()
		{
		// Built in two passes: the user's own drafts, then shared drafts from every user.
		List<Draft> drafts = new ArrayList<>();

		/* Add my own drafts for BraveLix pages that aren't deleted. */

		for (Draft draft : getDraftManager()
			.findDraftsForUser(Confluence.getUser()))
			{
			AbstractPage page = ThemePress.getPageForDraft(draft);
			try
				{
				// A draft is listed only if its page resolves, has a title and type, is a Bravelix
				// page and is not deleted.
				if (page != null
					&& BravelixString.isSet(page.getTitle())
					&& BravelixString.isSet(page.getType()) && ThemePress
					.isBravelix(page) && !Confluence.isDeleted(page))
					{
					drafts.add(draft);
					}
				}
			catch (ClassCastException ccex)
				{
				// Ignore, just don't add non-page to drafts list.
				}
			}

		/* Add shared drafts for pages that I can edit that I don't own. */

		for (Draft draft : getDraftsForAllUsers())
			{
			// The second pass scans every draft in the system and keeps only those in spaces with
			// draft sharing enabled.
			if (!BravelixThemeSettings
				.isDraftSharingEnabled(draft.getDraftSpaceKey()))
				{
				continue;
				}

			String sharingUsername = BravelixThemeSettings
				.getDraftSharingUsername(draft.getDraftSpaceKey());
			// When the current user is the space's sharing user, these drafts are stored under
			// that user's name and come from the first pass.
			if (BravelixString.isSet(sharingUsername)
				&& sharingUsername.equals(Confluence.getUser().getName()))
				{
				continue;
				}

			// A draft whose page cannot be resolved or has no type is skipped; the rest are kept
			// only if the user can edit the page.
			AbstractPage page = ThemePress.getPageForDraft(draft);
			if (page == null || !BravelixString.isSet(page.getType()))
				{
				continue;
				}
			else if (Confluence.canEdit(page)
				&& ThemePress.isBravelix(page)
				&& !Confluence.isDeleted(page))
				{
				drafts.add(draft);
				}
			}
		return drafts;
		}

	@Override
	public List<Draft> getDrafts(AbstractPage page)
		{
		List<Draft> pageDrafts = new ArrayList<>();
		if (page == null)
			{
			return pageDrafts;
			}

		// Matches on page id as a string, across all users.
		for (Draft draft : getDraftsForAllUsers())
			{
			if (draft.getPageId().equals(page.getIdAsString()))
				{
				pageDrafts.add(draft);
				}
			}
		return pageDrafts;
		}

	@Override
	public List<Draft> getDraftsByOtherUsers(AbstractPage page)
		{
		Calendar timer = ThemePress
			.startTimestamp("searching for drafts by others");
		List<Draft> pageDraftsForOtherUsers = new ArrayList<>();
		if (page == null)
			{
			return pageDraftsForOtherUsers;
			}

		for (Draft draft : getDraftsForAllUsers())
			{
			// Excludes drafts created under the page's draft username, which is the shared user
			// when sharing is enabled.
			if (draft.getPageId().equals(page.getIdAsString())
				&& !draft.getCreatorName()
					.equals(getDraftUsername(page)))
				{
				pageDraftsForOtherUsers.add(draft);
				}
			}
		ThemePress.stopTimestamp("searching for drafts by others", timer);
		return pageDraftsForOtherUsers;
		}

	@Override
	public List<Draft> getDraftsByOtherUsers(long pageId)
		{
		return getDraftsByOtherUsers(Confluence.getPageOrBlogPost(pageId));
		}

	protected List<Draft> getDraftsForAllUsers()
		{
		return Confluence.getDraftDao().findAll();
		}

	@Override
	public List<Draft> getAllDraftsForSpace(String spaceKey)
		{
		return Confluence.getDraftDao().getAllDraftsForSpace(spaceKey);
		}

	@Override
	public String getDraftUsername(AbstractPage page)
		{
		// Sharing enabled in the page's space means every editor uses the shared username;
		// otherwise each user has their own draft.
		return BravelixThemeSettings.isDraftSharingEnabled(Confluence
			.getSpace(page))
			? getSharedDraftUsername(Confluence.getSpace(page))
			: Confluence.getUsername();
		}

	public User getSharedDraftUser(Space space)
		{
		return Confluence.getUser(getSharedDraftUsername(space));
		}

	public String getSharedDraftUsername(Space space)
		{
		return BravelixThemeSettings.getDraftSharingUsername(space);
		}

	@Override
	public ContentEntityObject getPublishedVersion(AbstractPage page)
		{
		return Confluence.getCurrent(page);
		}

	@Override
	public ContentEntityObject getVersionForCurrentUser(AbstractPage page)
		{
		Draft draft = getDraft(page);
		// Falls back to the page as passed in, not to its latest version.
		return draft != null ? draft : page;
		}

	@Override
	public boolean hasDraft(AbstractPage page)
		{
		return getDraft(page) != null;
		}

	@Override
	public void publish(
		final AbstractPage page, String versionComment, boolean notifyWatchers)
		throws Exception
		{
		Draft draft = getDraft(page);
		// With no draft, or no edit permission (getDraft returns null), publishing does nothing.
		if (draft == null)
			{
			return;
			}

		// The error names the page's last modifier and the modification time.
		if (!canMergeDraft(page))
			{
			User user = Confluence.getUser(page.getLastModifierName());
			Date date = page.getLastModificationDate();
			throw new PublishConflictException(Confluence.getText(
				"zen.publish.conflict.error", new String[] { user.getFullName(),
				BravelixDate.formatFriendlyDate(date) }));
			}

		Confluence.updatePage(page, ThemePress.getBodyAsString(draft),
			versionComment, notifyWatchers);

		// The draft is removed only after the page update succeeds, so a failed update leaves it
		// in place.
		removeDraft(draft);
		}

	@Override
	public void publish(
		String pageIdAsString, String commentOnPublish,
		boolean notifyWatchersOnPublish) throws Exception
		{
		publish(Confluence.getPageOrBlogPost(pageIdAsString),
			commentOnPublish, notifyWatchersOnPublish);
		}

	protected void removeDraft(Draft draft)
		{
		// Null is tolerated so callers can pass getDraft results directly.
		if (draft != null)
			{
			getDraftManager().removeDraftById(draft.getId());
			}
		}

	@Override
	public void saveCreationDatePreservingDraft(
		final AbstractPage page, Date creationDate)
		{
		Date existingCreationDate = page.getCreationDate();
		// An unchanged date returns early without saving a new version.
		if (existingCreationDate.equals(creationDate))
			{
			return;
			}

		final DefaultSaveContext context = new DefaultSaveContext();
		context.setMinorEdit(false);

		// The clone keeps the pre-change state, which saveContentEntity receives alongside the
		// modified page.
		AbstractPage originalPage = Confluence.clone(page);
		page.setCreationDate(creationDate);
		Confluence.getPageManager().saveContentEntity(page, originalPage,
			context);

		/*
		 * Also update the draft if we're changing the date on a page that has a
		 * draft.
		 */

		Draft draft = getDraft(page);
		if (draft != null)
			{
			draft.setCreationDate(creationDate);
			// The draft takes the page's version after the save above, keeping the two aligned.
			draft.setVersion(page.getVersion());
			getDraftManager().saveDraft(draft);
			}
		}

	@Override
	public void saveTitlePreservingDraft(
		final AbstractPage page, String newTitle)
		{
		// The draft is looked up before the page is renamed.
		Draft draft = getDraft(page);

		final DefaultSaveContext context = new DefaultSaveContext();
		context.setMinorEdit(false);

		/* Rename published page if the title changed. */

		String existingTitle = page.getTitle();
		// The page is renamed only when the title differs; the draft title is compared separately,
		// so each is saved only if it actually changed.
		if (!existingTitle.equals(newTitle))
			{
			Confluence.getPageManager().renamePage(page, newTitle);
			}

		/* Save draft. */

		if (draft != null)
			{
			existingTitle = draft.getTitle();
			if (!existingTitle.equals(newTitle))
				{
				draft.setTitle(newTitle);
				draft.setVersion(page.getVersion());
				getDraftManager().saveDraft(draft);
				}
			}
		}
	}
