/*
 * Handles requests that add, duplicate, remove and edit content-block macros on a page. Structural
 * edits go through the request's page wrapper, set the focus id to the affected block and answer
 * as JSON with the containing layer macro. Editing one block's content takes two requests:
 * editBlockContent turns the stored body into editor format, and saveBlockContent turns the edited
 * text back into storage format, puts it into the block on the page and returns the rendered
 * block.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.util.MacroParser;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.model.PageWrapper;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class EditBlockAction extends AbstractPageDesignActionSupport {
	protected String editorContent;
	protected FormatConverter formatConverter;

	public EditBlockAction() {
	}

	@PermittedMethods({HttpMethod.GET, HttpMethod.POST})
	public String add() {
		// When the duplicate flag is set, add hands the request to duplicate, so one endpoint
		// serves both operations.
		if (isDuplicateSet()) return duplicate();
		try {
			String id = null;
			// With a block id the new block goes next to that block, before it unless the after
			// flag is set; without one it is added to the given column.
			if (BravelixString.isSet(getBlockId())) {
				id = getPageWrapper().addBlock(getBlockId(), !isAfterSet());
			}
			else {
				id = getPageWrapper().addBlockToColumn(getColumnId());
			}
			setFocusId(id);
			MacroDefinition block = getPageWrapper().block(id);
			String html = Confluence.render(block, getPage());
			// The layer id is replaced by what ensureLayer returns before the layer macro is read
			// for the response.
			String layerId = getPageWrapper().ensureLayer(getLayerId());
			setLayerId(layerId);
			return setJSONSuccess("add",
				"content-block-" + id,
				getPageWrapper().layer(getLayerId()),
				html);
		}
		catch (Exception ex) {
			// A failure is recorded as an action error and also returned as a JSON error with the
			// exception message.
			addActionError(ex.getMessage());
			return setJSONError(ex.getMessage());
		}
	}

	public String duplicate() {
		try {
			setFocusId(getPageWrapper().duplicateBlock(getBlockId()));
			String layerId = getPageWrapper().ensureLayer(getLayerId());
			setLayerId(layerId);
			return setJSONSuccess("duplicate",
				"content-block-" + getFocusId(),
				getPageWrapper().layer(getLayerId()));
		}
		catch (Exception ex) {
			addActionError(ex.getMessage());
			return setJSONError(ex.getMessage());
		}
	}

	public String editBlockContent() throws Exception {
		setResult(getBlockContentForEditor());
		return SUCCESS;
	}

	protected String getBlockContentForEditor() throws Exception {
		MacroDefinition macro = getBlockMacro();
		return macro == null ? "" :
			Confluence.convertToEditorContent(macro.getBodyText(), getPage());
	}

	protected MacroDefinition getBlockMacro() throws XhtmlException {
		// The wrapper is read with getBypassingCache; a null wrapper gives a null macro, and
		// editBlockContent then returns an empty string.
		PageWrapper wrapper = PageWrapper.getBypassingCache(getPage());
		return wrapper == null ? null : wrapper.block(getBlockId());
	}

	public String getEditorContent() {
		return editorContent;
	}

	public FormatConverter getFormatConverter() {
		return formatConverter;
	}

	@PermittedMethods(HttpMethod.POST)
	public String remove() {
		try {
			getPageWrapper().removeBlock(getLayerId(), getColumnId(), getBlockId());
			return setJSONSuccess("remove",
				"content-block-" + getBlockId());
		}
		catch (Exception ex) {
			addActionError(ex.getMessage());
			return setJSONError(ex.getMessage());
		}
	}

	public String saveBlockContent() throws Exception {
		// Needs editorContent from the request and a formatConverter set through
		// setFormatConverter before it runs.
		String storageFormat = getFormatConverter().convertToStorageFormat(
			getEditorContent(),
			Confluence.getRenderContext(getPage()));
		PageWrapper wrapper = PageWrapper.getBypassingCache(getPage());
		MacroDefinition oldBlock = wrapper.block(getBlockId());
		// The new body goes into a clone, and replaceMacro finds the block on the page by the old
		// block's macro id.
		MacroDefinition newBlock = MacroParser.clone(oldBlock);
		MacroParser.setBody(newBlock, storageFormat);
		MacroParser.replaceMacro(getPage(), MacroParser.macroId(oldBlock), newBlock, "", false);
		String renderedBlock = Confluence.render(newBlock, getPage());
		setResult(renderedBlock);
		return SUCCESS;
	}

	@StrutsParameter
	public void setEditorContent(String editorContent) {
		this.editorContent = editorContent;
	}

	public void setFormatConverter(FormatConverter formatConverter) {
		this.formatConverter = formatConverter;
	}

}
