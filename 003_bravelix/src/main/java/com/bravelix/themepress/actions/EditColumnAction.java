/*
 * Handles add, duplicate and remove requests for content-column macros on a page, each answering
 * as JSON with the affected column id and the containing layer macro. Adding places the column
 * next to a given column, before it unless the after flag is set, or in the given layer when no
 * column id is sent. A set duplicate flag sends add to duplicate.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;

public class EditColumnAction extends AbstractPageDesignActionSupport {

	public EditColumnAction() {
	}

	@PermittedMethods(HttpMethod.POST)
	public String add() {
		if (isDuplicateSet()) return duplicate();
		try {
			String id = null;
			if (BravelixString.isSet(getColumnId())) {
				id = getPageWrapper().addColumn(getColumnId(), !isAfterSet());
			}
			else {
				id = getPageWrapper().addColumnToLayer(getLayerId());
			}
			setFocusId(id);
			MacroDefinition column = getPageWrapper().column(getFocusId());
			String html = Confluence.render(column, getPage());
			// The layer id is replaced by ensureLayer's result before the layer is read for the
			// response.
			String layerId = getPageWrapper().ensureLayer(getLayerId());
			setLayerId(layerId);
			return setJSONSuccess("add",
				"content-column-" + getFocusId(),
				getPageWrapper().layer(getLayerId()),
				html);
		}
		catch (Exception ex) {
			// A failure becomes an action error and also a JSON error carrying the exception
			// message.
			addActionError(ex.getMessage());
			return setJSONError(ex.getMessage());
		}
	}

	public String duplicate() {
		try {
			setFocusId(getPageWrapper().duplicateColumn(getColumnId()));
			String layerId = getPageWrapper().ensureLayer(getLayerId());
			setLayerId(layerId);
			return setJSONSuccess("duplicate",
				"content-column-" + getFocusId(),
				getPageWrapper().layer(getLayerId()));
		}
		catch (Exception ex) {
			addActionError(ex.getMessage());
			return setJSONError(ex.getMessage());
		}
	}

	@PermittedMethods(HttpMethod.POST)
	public String remove() {
		try {
			getPageWrapper().removeColumn(getLayerId(), getColumnId());
			return setJSONSuccess("remove",
				"content-column-" + getColumnId(),
				getPageWrapper().layer(getLayerId()));
		}
		catch (Exception ex) {
			addActionError(ex.getMessage());
			return setJSONError(ex.getMessage());
		}
	}
}
