/*
 * Extends the Confluence page edit so a single block macro, chosen by blockId, can be edited
 * alone. On the form load, a negative blockId appends blocks to the page. Otherwise the editor
 * shows only the block's body. On submit, validate puts the edited body back inside the macro on
 * the full page, so the base save writes the whole page.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.util.MacroParser;
import com.bravelix.core.util.BravelixNumber;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.model.PageWrapper;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class EditPageAction extends com.atlassian.confluence.pages.actions.EditPageAction {
	protected String blockId;

	@Override
	public String doDefault() throws Exception {
		String result = super.doDefault();
		// Runs after the base load; for example, -3 appends three blocks, and blockId becomes
		// whatever addBlocks returns.
		long blockId = BravelixNumber.parseLong(getBlockId());
		if (blockId < 0) {
			this.blockId = PageWrapper.get(getPage()).addBlocks((int) (-1 * blockId));
			return "blocksAdded";
		}

		MacroDefinition macro = getBlockMacro();
		if (macro != null) {
			// Replaces the whole-page editor content loaded by the base with the block body.
			setWysiwygContent(Confluence.convertToEditorContent(macro.getBodyText(), getPage()));
		}
		return result;
	}

	public String getBlockId() {
		return blockId;
	}

	protected MacroDefinition getBlockMacro() throws XhtmlException {
		// Bypasses the cache so the block is read from the page as currently stored; no blockId
		// or a null wrapper means no block, so the whole page is edited.
		PageWrapper wrapper = PageWrapper.getBypassingCache(getPage());
		return wrapper == null || !BravelixString.isSet(getBlockId()) ? null : wrapper.block(getBlockId());
	}

	@StrutsParameter
	public void setBlockId(String blockId) {
		this.blockId = blockId;
	}

	@Override
	public void validate() {
		super.validate();
		try {
			MacroDefinition macro = getBlockMacro();
			if (macro != null) {
				// Runs after super.validate; the submitted storageFormat holds only the block, and
				// this turns it into the full page with that macro's body replaced.
				storageFormat = MacroParser.replaceMacroBodyOnPage(getPage(), macro, storageFormat);
			}
		} catch (Exception ex) {
			// Any failure becomes an action error instead of being thrown.
			this.addActionError(getText("bravelix.block.content.replacement.failed"), new Object[] { ex });
		}
	}
}
