/*
 * Extends Confluence's blog post editing so that a single content-block macro can be edited on its
 * own. doDefault loads that block's body into the editor, or adds new blocks when the block id is
 * negative. validate then splices the submitted storage format back into the block's body on the
 * page, so the saved content covers the whole post.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.util.MacroParser;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixNumber;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.model.PageWrapper;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class EditBlogPostAction
	extends com.atlassian.confluence.pages.actions.EditBlogPostAction {

	protected String blockId;

	@Override
	public String doDefault() throws Exception {
		String result = super.doDefault();
		// For example, a block id of -3 adds three blocks; the id returned by addBlocks replaces
		// the request value, and the blocksAdded result is returned instead of the editor.
		long blockId = BravelixNumber.parseLong(getBlockId());
		// A negative block id requests that many new blocks be added
		if (blockId < 0) {
			this.blockId = PageWrapper.get(getPage()).addBlocks((int)blockId * -1);
			return "blocksAdded";
		}
		MacroDefinition macro = getBlockMacro();
		// If no block is found, the editor keeps the whole-post content that super.doDefault set.
		if (macro != null) {
			setWysiwygContent(Confluence.convertToEditorContent(macro.getBodyText(), getPage()));
		}
		return result;
	}

	public String getBlockId() {
		return blockId;
	}

	protected MacroDefinition getBlockMacro() {
		try {
			// No blockId means no block, so the whole post is edited.
			return BravelixString.isSet(getBlockId()) ? PageWrapper.get(getPage()).block(getBlockId()) : null;
		} catch (XhtmlException ex) {
			BravelixLog.logError("Failed to parse content-block macros on " + getPage(), ex);
			return null;
		}
	}

	@StrutsParameter
	public void setBlockId(String blockId) {
		this.blockId = blockId;
	}

	@Override
	public void validate() {
		super.validate();
		MacroDefinition macro = getBlockMacro();
		try {
			if (macro != null) {
				storageFormat = MacroParser.replaceMacroBodyOnPage(
					getPage(),
					macro,
					storageFormat);
			}
		} catch (Exception ex) {
			addActionError(getText("bravelix.block.content.replacement.failed"), new Object[]
				{ex});
		}
	}
}
