/*
 * Adds version-conflict handling to the block-aware page edit, and validate reports an error when
 * Confluence is older than version 6. Before saving, doEdit checks whether the user edited the
 * current version or has already been shown a conflict against it. If not, it normalizes the
 * submitted storage format and three-way merges it with the original and current bodies. A clean
 * merge is saved; a conflict records the current version and builds an HTML diff for the user, and
 * no save happens.
 */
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

public class EditPage6Action extends EditPageAction {
	/**
	 * Set only when a conflict is reported, and returned unescaped by getDiff because it is marked
	 * HtmlSafe.
	 */
	protected String diff;

	/**
	 * Set only when the merge has conflicts; otherwise it stays null.
	 */
	protected ConfluenceUser lastConflictingUser;

	@Override
	@SuppressWarnings("deprecation")
	public String doEdit() {
		// The conflict check runs first, so an edit that cannot be merged never reaches the base
		// save.
		if (!handleVersionConflict()) {
			return ERROR;
		}
		try {
			return super.doEdit();
		} catch (Exception ex) {
			// A failed save is logged and turned into ERROR instead of being thrown.
			BravelixLog.logError("Failed to save page edit on " + getPage(), ex);
			return ERROR;
		}
	}

	@Override
	public void validate() {
		if (!Confluence.isConfluenceVersionAtLeast("6")) {
			this.addActionError(getText("com.bravelix.themepress.confluence.6.api.call.from.5"));
		}
		super.validate();
	}

	protected boolean handleVersionConflict() {
		// For example, original version 4 with the page at 4 saves directly; a conflicting version
		// equal to the page version means the user has already seen the diff and is resubmitting.
		if (isEditingLatestVersion() || isResolvingConflictWithLatestVersion()) {
			return true;
		}

		// If this lookup returns null, the merge is skipped and the case is treated as a conflict.
		AbstractPage originalPage = (AbstractPage) pageManager.getOtherVersion(getPage(), getOriginalVersion());
		String contentForSaving = null;

		try {
			// The round trip normalizes the markup before the merge and also overwrites
			// wysiwygContent.
			contentForSaving = getContentForSavingAndClean();
		} catch (XhtmlParsingException ex) {
			addActionError(
				getText(
					"content.xhtml.parse.failed",
					new Object[] { ex.getLineNumber(), ex.getColumnNumber(), ex.getMessage() }));
			return false;
		} catch (XhtmlException ex) {
			this.addActionError(getText("content.xhtml.editor.conversion.failed"));
			BravelixLog.logError(
				"XhtmlException converting editor format to storage format. " +
				"Turn on debug level logging to see editor format data.", ex);
			return false;
		}

		if (originalPage != null) {
			// Three-way merge: the original version is the base, the stored body is one side, the
			// submitted content the other.
			MergeResult mergeResult = Confluence.getMergerManager().getMerger().mergeContent(
				originalPage.getBodyAsString(), getPage().getBodyAsString(), contentForSaving);

			if (!mergeResult.hasConflicts()) {
				String mergedStorageFormat = mergeResult.getMergedContent();
				// The merged body is written to both fields so the base save stores the merge, not
				// the raw submission.
				storageFormat = Confluence.getStorageFormatCleaner().cleanQuietly(mergedStorageFormat);
				setWysiwygContent(getEditorFormattedContent(mergedStorageFormat));
				return true;
			} else {
				lastConflictingUser = originalPage.getLastModifier();
			}
		}

		// Resubmitting then passes isResolvingConflictWithLatestVersion, unless another edit lands
		// first.
		setConflictingVersion(getPage().getVersion());
		diffWithCurrentVersion(originalPage, contentForSaving);
		return false;

	}

	protected void diffWithCurrentVersion(AbstractPage originalPage, String contentForSaving) {
		ContentEntityObject currentPage;
		try {
			// The page is cloned so the stored page is untouched; with the page at 7, the clone is
			// labelled 8 for the diff.
			currentPage = (ContentEntityObject) getPage().clone();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		currentPage.setBodyAsString(contentForSaving);
		currentPage.setVersion(getPage().getVersion() + 1);
		try {
			this.diff = Confluence.getHtmlDiffer().diff(getPage(), currentPage);
		} catch (DiffException e) {
			// Diff failures are not thrown, so diff stays null.
			this.addActionError("diff.pages.error.diffing", new Object[0]);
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
		// Side effect: wysiwygContent is rebuilt from the current storageFormat.
		wysiwygContent = formatConverter.convertToEditorFormat(storageFormat, getRenderContext());
		return formatConverter.convertToStorageFormat(wysiwygContent, getRenderContext());
	}

	protected boolean isResolvingConflictWithLatestVersion() {
		return getConflictingVersion() == getPage().getVersion();
	}
}
