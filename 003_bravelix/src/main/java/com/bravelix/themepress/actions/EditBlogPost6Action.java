package com.bravelix.themepress.actions;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.XhtmlParsingException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.diff.DiffException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.diffs.MergeResult;
import com.atlassian.confluence.velocity.htmlsafe.HtmlSafe;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;

/**
 * Blog post edit that checks whether the post changed since editing began, and then merges the
 * edits or shows a diff instead of saving.
 */
public class EditBlogPost6Action extends EditBlogPostAction {

	protected String diff;
	protected ConfluenceUser lastConflictingUser;

	/**
	 * Similar to super.doEdit(), but with handling for version conflicts.
	 */
	@Override
	public String doEdit() {
		// An unmergeable conflict stops the save, and the diff is kept for the error page.
		if (!handleVersionConflict()) {
			return ERROR;
		}
		try {
			return super.doEdit();
		} catch (Exception ex) {
			// Save failures are logged and end in ERROR instead of propagating.
			BravelixLog.logError("Failed to save blogpost edit on " + getBlogPost(),
				ex);
			return ERROR;
		}
	}

	@Override
	public void validate() {
		// Needs Confluence 6 APIs, so on older versions an action error is added before the usual
		// validation.
		if (!Confluence.isConfluenceVersionAtLeast("6")) {
			addActionError(getText("com.bravelix.themepress.confluence.6.api.call.from.5"));
		}
		super.validate();
	}

	/**
	 * Handle a version conflict by executing a merge, if possible.
	 * Otherwise, generate a diff.
	 */
	protected boolean handleVersionConflict() {
		// There is no conflict if editing began on the current version, or if the user resubmits
		// after a diff against this same version, which was recorded as the conflicting version.
		if (isEditingLatestVersion()|| isResolvingConflictWithLatestVersion()) {
			return true;
		}
		// not editing the latest version: version conflict
		// 1. get originalVersion and newVersion pages
		AbstractPage originalPage = (AbstractPage)pageManager.getOtherVersion(
			getPage(),
			getOriginalVersion());
		// 2. merge with the current version if the original version is available
		String contentForSaving = null;
		try {
			contentForSaving = getContentForSavingAndClean();
		} catch (XhtmlParsingException ex) {
			addActionError(getText("content.xhtml.parse.failed",
				new Object[] {ex.getLineNumber(), ex.getColumnNumber(), ex.getMessage()}));
			return false;
		} catch (XhtmlException ex) {
			addActionError(getText("content.xhtml.editor.conversion.failed"));
			BravelixLog.logError("XhtmlException converting editor format to "
				+ "storage format. Turn on debug level logging to see editor "
				+ "format data.", ex);
			return false;
		}
		// Without the base version no merge is tried and the diff is shown.
		if (originalPage != null) {
			MergeResult mergeResult = Confluence.getMergerManager().getMerger().mergeContent(
				originalPage.getBodyAsString(),
				getPage().getBodyAsString(),
				contentForSaving);
			// Three-way merge of base version, current body and edited content; only a
			// conflict-free result is used.
			if (!mergeResult.hasConflicts()) {
				String mergedStorageFormat = mergeResult.getMergedContent();
				// The merged text replaces both the storage format and the editor content, so the
				// save goes on with it.
				storageFormat = Confluence.getStorageFormatCleaner().cleanQuietly(mergedStorageFormat);
				setWysiwygContent(getEditorFormattedContent(mergedStorageFormat));
				return true;
			}
			lastConflictingUser = originalPage.getLastModifier();
		}
		// 3. show a diff
		setConflictingVersion(getPage().getVersion());
		diffWithCurrentVersion(originalPage, contentForSaving);
		return false;
	}

	/**
	 * Create a diff of the current edited content and the version in the
	 * database.
	 */
	protected void diffWithCurrentVersion(
		AbstractPage originalPage,
		String contentForSaving) {
		ContentEntityObject currentPage;
		try {
			// The diff's newer side is a clone, so the loaded page keeps its body.
			currentPage = (ContentEntityObject)getPage().clone();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		currentPage.setBodyAsString(contentForSaving);
		// One above the stored version, e.g. 7 becomes 8, so the copy is the newer revision.
		currentPage.setVersion(getPage().getVersion() + 1); // Fake a new version
		try {
			diff = Confluence.getHtmlDiffer().diff(getPage(), currentPage);
		} catch (DiffException e) {
			// On failure diff stays unset, and the caller still returns false.
			addActionError("diff.pages.error.diffing", new Object[0]);
			BravelixLog.logError("Error generating diff for page: " + originalPage, e);
		}
	}

	@HtmlSafe
	public String getDiff() {
		return diff;
	}

	protected boolean isEditingLatestVersion() {
		return getOriginalVersion() == getPage().getVersion();
	}

	protected String getContentForSavingAndClean() throws XhtmlException {
		// As EditPage6Action: the storage format holds the whole post, a block's edit spliced in.
		wysiwygContent = formatConverter.convertToEditorFormat(storageFormat, getRenderContext());
		return formatConverter.convertToStorageFormat(
			wysiwygContent,
			getRenderContext());
	}

	protected boolean isResolvingConflictWithLatestVersion() {
		return getConflictingVersion() == getPage().getVersion();
	}
}
