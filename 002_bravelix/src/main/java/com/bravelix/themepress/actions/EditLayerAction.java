/*
 * Handles page-designer requests that add, duplicate or remove whole layers on the current page,
 * answering in JSON. The id of a new or copied layer becomes the focus id. add returns that
 * layer's macro and its rendered HTML. A failure in any step becomes a JSON error with the
 * exception message.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.json.parser.JSONException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.Confluence;

public class EditLayerAction extends AbstractPageDesignActionSupport {

    /**
     * The layer type to create, passed to the page wrapper on add.
     */
    protected String layerType;

    public String add() throws JSONException {
        if (isDuplicateSet()) {
            return duplicate();
        }

        try {
            // The new layer is placed relative to the given layer id, and the wrapper receives the
            // inverse of the after flag, the same way block and column adds do.
            setFocusId(getPageWrapper().addLayer(getLayerId(), getLayerType(), !isAfterSet()));
            MacroDefinition layer = getPageWrapper().layer(getFocusId());
            String html = Confluence.render(layer, getPage());
            return setJSONSuccess("add", "content-layer-" + getFocusId(), layer, html);
        } catch (Exception ex) {
            return setJSONError(ex.getMessage());
        }
    }

    public String duplicate() throws JSONException {
        try {
            setFocusId(getPageWrapper().duplicateLayer(getLayerId()));
            return setJSONSuccess(
                    "duplicate", "content-layer-" + getFocusId(), getPageWrapper().layer(getFocusId()));
        } catch (Exception ex) {
            return setJSONError(ex.getMessage());
        }
    }

    public String remove() throws JSONException {
        try {
            getPageWrapper().removeLayer(getLayerId());
            return setJSONSuccess("remove", "content-layer-" + getLayerId());
        } catch (Exception ex) {
            return setJSONError(ex.getMessage());
        }
    }

    public String getLayerType() {
        return layerType;
    }

    public void setLayerType(String layerType) {
        this.layerType = layerType;
    }
}
