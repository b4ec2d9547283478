/*
 * Handles page-designer requests that add, duplicate or remove a content block on the current
 * page, answering in JSON. Each method edits the page through the page wrapper and records the
 * affected block id as the focus id. It returns a success payload with the block's element id,
 * plus the enclosing layer macro and rendered HTML where given. Any exception becomes a JSON error
 * carrying its message.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.json.parser.JSONException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;

public class EditBlockAction extends AbstractPageDesignActionSupport {

    public String add() throws JSONException {
        // An add request with the duplicate flag set copies the given block instead of adding a
        // new one.
        if (isDuplicateSet()) {
            return duplicate();
        }
        try {
            // add block and render
            String id = null;
            // With a block id, the new block is placed relative to that block, and the wrapper
            // receives the inverse of the after flag. Without one, the block is added to the given
            // column.
            if (BravelixString.isSet(getBlockId())) {
                id = getPageWrapper().addBlock(getBlockId(), !isAfterSet());
            } else {
                id = getPageWrapper().addBlockToColumn(getColumnId());
            }
            setFocusId(id);
            MacroDefinition block = getPageWrapper().block(id);
            String html = Confluence.render(block, getPage());

            // make sure layer-xxxx is set and returned
            setLayerId(getPageWrapper().ensureLayer(getLayerId()));

            // return result
            return setJSONSuccess(
                    "add", "content-block-" + id, getPageWrapper().layer(getLayerId()), html);

        } catch (Exception ex) {
            return setJSONError(ex.getMessage());
        }
    }

    public String duplicate() throws JSONException {
        try {
            setFocusId(getPageWrapper().duplicateBlock(getBlockId()));

            setLayerId(getPageWrapper().ensureLayer(getLayerId()));
            return setJSONSuccess(
                    "duplicate",
                    "content-block-" + getFocusId(),
                    getPageWrapper().layer(getLayerId()));
        } catch (Exception ex) {
            return setJSONError(ex.getMessage());
        }
    }

    public String remove() throws JSONException {
        try {
            getPageWrapper().removeBlock(getLayerId(), getColumnId(), getBlockId());
            return setJSONSuccess("remove", "content-block-" + getBlockId());
        } catch (Exception ex) {
            return setJSONError(ex.getMessage());
        }
    }
}
