package com.bravelix.themepress.actions;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.confluence.MacroParser;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.themepress.model.PageWrapper;

/**
 * Blog post editor that can edit a single content block instead of the whole post.
 */
public class EditBlogPostAction extends com.atlassian.confluence.pages.actions.EditBlogPostAction {

    /**
     * The block id to edit
     */
    protected String blockId;

    @Override
    public String doDefault() throws Exception {
        String result = super.doDefault();
        MacroDefinition macro = getBlockMacro();
        if (macro != null) {
            // When a block id is given, the editor opens with only that block's body.
            setWysiwygContent(Confluence.convertToEditorContent(macro.getBodyText(), getPage()));
        }
        return result;
    }

    /**
     * @return The block id to edit
     */
    public String getBlockId() {
        return blockId;
    }

    /**
     * @return The block selected in the editor
     */
    protected MacroDefinition getBlockMacro() {
        try {
            // Failing to parse the page is logged and treated as no block selected.
            return PageWrapper.get(getPage()).block(getBlockId());
        } catch (XhtmlException ex) {
            BravelixLog.logError("Failed to parse content-block macros on " + getPage(), ex);
        }
        return null;
    }

    /**
     * Set the id of the block we are editing
     *
     * @param blockId The block to edit
     */
    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    @Override
    public void validate() {
        // The submitted content is only one block, so it is put back into the full page before
        // saving; without this the post would be replaced by the block alone.
        super.validate();

        // replace the content of the selected block with the submitted content
        MacroDefinition macro = getBlockMacro();
        try {
            if (macro != null) {
                storageFormat = MacroParser.replaceMacroBodyOnPage(getPage(), macro, storageFormat);
            }
        } catch (Exception ex) {
            // A failed replacement becomes an action error, which stops the save.
            addActionError(getText("bravelix.block.content.replacement.failed"), new Object[]{ex});
        }
    }
}
