/*
 * Handles page-designer requests that add, duplicate or remove a column in a page layer, answering
 * in JSON. Each operation changes the page through the page wrapper. On success it returns the
 * column's element id together with the enclosing layer macro, and add also returns the new
 * column's rendered HTML. Any exception is reported as a JSON error holding its message.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.json.parser.JSONException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;

public class EditColumnAction extends AbstractPageDesignActionSupport {
    public String add() throws JSONException {
        // With the duplicate flag set, add copies the named column instead of creating a new one.
        if (isDuplicateSet()) {
            return duplicate();
        }

        try {
            // add column and render
            String id = null;
            // A given column id places the new column relative to that column, and the wrapper
            // receives the inverse of the after flag. Otherwise the column is added to the named
            // layer.
            if (BravelixString.isSet(getColumnId())) {
                id = getPageWrapper().addColumn(getColumnId(), !isAfterSet());
            } else {
                id = getPageWrapper().addColumnToLayer(getLayerId());
            }
            setFocusId(id);
            MacroDefinition column = getPageWrapper().column(getFocusId());
            String html = Confluence.render(column, getPage());

            // make sure layer-xxxx is set and returned
            setLayerId(getPageWrapper().ensureLayer(getLayerId()));

            // return result
            return setJSONSuccess(
                    "add",
                    "content-column-" + getFocusId(),
                    getPageWrapper().layer(getLayerId()),
                    html);
        } catch (Exception ex) {
            return setJSONError(ex.getMessage());
        }
    }

    public String duplicate() throws JSONException {
        try {
            setFocusId(getPageWrapper().duplicateColumn(getColumnId()));

            // As in add, the layer id goes through ensureLayer before the layer macro is fetched
            // for the reply.
            setLayerId(getPageWrapper().ensureLayer(getLayerId()));
            return setJSONSuccess(
                    "duplicate",
                    "content-column-" + getFocusId(),
                    getPageWrapper().layer(getLayerId()));
        } catch (Exception ex) {
            return setJSONError(ex.getMessage());
        }
    }

    public String remove() throws JSONException {
        try {
            // Remove needs the layer id as well as the column id. The reply reads the layer again
            // after removal, so it reflects the change.
            getPageWrapper().removeColumn(getLayerId(), getColumnId());
            return setJSONSuccess(
                    "remove",
                    "content-column-" + getColumnId(),
                    getPageWrapper().layer(getLayerId()));
        } catch (Exception ex) {
            return setJSONError(ex.getMessage());
        }
    }
}
