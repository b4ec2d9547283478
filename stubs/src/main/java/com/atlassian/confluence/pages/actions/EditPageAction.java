/*
 * Stand-in for the Confluence host: edits a page's body. doDefault loads the body into the editor
 * (its HTML form, wysiwygContent) with the version editing began on (originalVersion); validate
 * turns the submitted editor content into storage format; doEdit saves it as the page's next
 * version. Only users who may edit the page run it.
 */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.renderer.RenderContext;
import com.atlassian.spring.container.ContainerManager;

public class EditPageAction extends AbstractPageAction {

	protected FormatConverter formatConverter = (FormatConverter) ContainerManager.getComponent("formatConverter");
	protected String storageFormat;
	protected String wysiwygContent;
	protected int originalVersion;
	protected int conflictingVersion;

	@Override
	public boolean isPermitted() {
		return getPage() != null && permissionManager().hasPermission(getAuthenticatedUser(), Permission.EDIT, getPage());
	}

	@Override
	public String doDefault() throws Exception {
		originalVersion = getPage().getVersion();
		setWysiwygContent(getEditorFormattedContent(getPage().getBodyAsString()));
		return INPUT;
	}

	@Override
	public void validate() {
		super.validate();
		if (wysiwygContent == null) {
			addActionError(getText("content.xhtml.editor.conversion.failed"));
			return;
		}
		try {
			storageFormat = formatConverter.convertToStorageFormat(wysiwygContent, getRenderContext());
		} catch (XhtmlException ex) {
			addActionError(getText("content.xhtml.editor.conversion.failed"));
		}
	}

	/** Saves the storage format as the page's next version, the one before kept as history. */
	public String doEdit() throws Exception {
		AbstractPage page = getPage();
		AbstractPage original = (AbstractPage) page.clone();
		page.setBodyAsString(storageFormat);
		pageManager.saveContentEntity(page, original, new DefaultSaveContext());
		return SUCCESS;
	}

	public RenderContext getRenderContext() {
		return new RenderContext(getPage());
	}

	public String getEditorFormattedContent(String storage) {
		try {
			return formatConverter.convertToEditorFormat(storage, getRenderContext());
		} catch (XhtmlException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	public String getWysiwygContent() {
		return wysiwygContent;
	}

	public void setWysiwygContent(String wysiwygContent) {
		this.wysiwygContent = wysiwygContent;
	}

	public int getOriginalVersion() {
		return originalVersion;
	}

	public void setOriginalVersion(int originalVersion) {
		this.originalVersion = originalVersion;
	}

	public int getConflictingVersion() {
		return conflictingVersion;
	}

	public void setConflictingVersion(int conflictingVersion) {
		this.conflictingVersion = conflictingVersion;
	}
}
