/*
 * Handles page designer requests that change a parameter on a layer, column or block macro in a
 * page's storage-format body, then save the page. Both entry points first call ensureElementId,
 * which can replace the id "0" with the id of the page's first layer, column or block. Each then
 * clones the found macro and edits the clone. It swaps the clone into a freshly read body and
 * saves with a "change <type> <name> to <value>" comment. The JSON reply asks for a reload when
 * the request asked for one or when an id was converted.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.json.jsonorg.JSONObject;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.util.MacroParser;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixNumber;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.util.PageDesignerResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditPageElementAction extends AbstractPageDesignActionSupport {
	public String deferredLoadChanged() throws Exception {
		// Runs before the block lookup so that an id of "0" can be turned into a real id first;
		// its result later forces a reload.
		boolean conversion = ensureElementId();
		boolean wantsDeferred = BravelixBoolean.booleanValue(getValue());
		// A value that BravelixBoolean reads as true selects the deferred macro name; any other
		// value selects content-block, so the same request both renames and sets or clears the
		// parameter.
		String newMacroName = wantsDeferred ? "deferred-loading-content-block"
				: "content-block";
		MacroDefinition macro = getPageWrapper().block(getElementId());
		if (macro == null) {
			return setJSONError("Cannot find content-block macro "
					+ getElementId() + " on " + getPage());
		}
		MacroDefinition newMacro = MacroParser.clone(macro);
		MacroParser.setName(newMacro, newMacroName);
		// Only whether a container name is set matters, not its value: with one set, name "height"
		// becomes parameter "container-height".
		String parameterName = BravelixString.isSet(getContainerName()) ? "container-"
				+ getName()
				: getName();
		// Switching on stores the request value on the renamed clone; switching off removes the
		// parameter, so the plain block carries none.
		if (wantsDeferred) {
			MacroParser.setParameter(newMacro, parameterName, getValue(),
					getPage());
		} else {
			MacroParser.removeParameter(newMacro, parameterName, getPage());
		}
		// The body is read from the saved page, and the original macro, not the clone, is what
		// gets located and replaced in it.
		String newBody = Confluence.getBodyAsString(getPage());
		newBody = MacroParser.replaceMacroInStorageFormat(getPage(), newBody,
				macro, newMacro);
		Confluence.savePage(getPage(), newBody, "change " + getElementType()
				+ " " + getName() + " to " + getValue(), false);

		// An empty element list is sent here, whereas execute sends the current layer.
		JSONObject json = PageDesignerResponse.jsonResponse(getPage(), true,
				new ArrayList<MacroDefinition>(), "change",
				isReload() || conversion);
		setJSONResult(json);
		return SUCCESS;
	}

	/**
	 * Returns true if the element id "0" was converted to a real element.
	 */
	protected boolean ensureElementId() throws Exception {
		// Layer, column and block ids are all set during a conversion, but elementId changes only
		// when the element type matches. For example, type "column" gives "content-column", so
		// elementId becomes the first column's id.
		boolean conversion = "0".equals(getElementId());
		if (conversion) {
			String matchingMacro = "content-" + getElementType();

			// ensure the page has a layer
			setLayerId(getPageWrapper().ensureLayer());
			if ("content-layer".equals(matchingMacro)) {
				setElementId(getLayerId());
			}

			// use the first column of the layer
			MacroDefinition newLayer = getPageWrapper().layer(getLayerId());
			// The layer must hold at least one column and that column at least one block, because
			// get(0) on an empty list throws.
			MacroDefinition newColumn = getPageWrapper()
					.columnMacros(newLayer).get(0);
			setColumnId(getPageWrapper().getId(newColumn));
			if ("content-column".equals(matchingMacro)) {
				setElementId(getColumnId());
			}

			// use the first block of that column
			MacroDefinition newBlock = getPageWrapper()
					.blockMacros(newColumn).get(0);
			setBlockId(getPageWrapper().getId(newBlock));
			if ("content-block".equals(matchingMacro)) {
				setElementId(getBlockId());
			}
		}
		return conversion;
	}

	public String execute() throws Exception {
		boolean conversion = ensureElementId();
		// The element type is prefixed with "content-", so type "block" with id 7 looks up a
		// content-block macro with id 7.
		MacroDefinition macro = getPageWrapper().contentMacro(
				"content-" + getElementType(), getElementId());
		if (macro == null) {
			return setJSONError("Cannot find content-" + getElementType()
					+ " macro " + getElementId() + " on " + getPage());
		}

		// The width checks run before anything is saved: "50%" passes, while "50" fails the suffix
		// check and "120%" fails the range check.
		boolean columnWidthChange = "width".equals(getName())
				&& "column".equals(getElementType());
		if (columnWidthChange) {
			if (!getValue().endsWith("%")) {
				return setJSONError("Widths must be percentages from 0% to 100%.");
			}
			if (BravelixNumber.parseFloat(getValue()) < 0.0f
					|| BravelixNumber.parseFloat(getValue()) > 100.0f) {
				return setJSONError("Valid widths are from 0% to 100%.");
			}
		}

		/**
		 * Change a copy of the macro so that the original macro object is
		 * not modified.
		 */
		MacroDefinition newMacro = MacroParser.clone(macro);
		String parameterName = BravelixString.isSet(getContainerName()) ? "container-"
				+ getName()
				: getName();
		MacroParser.setParameter(newMacro, parameterName, getValue(), getPage());
		String newBody = Confluence.getBodyAsString(getPage());
		newBody = MacroParser.replaceMacroInStorageFormat(getPage(), newBody,
				macro, newMacro);
		// After a column width change, the other columns are rebalanced from the edited body, with
		// the edited clone passed as the changed column.
		if (columnWidthChange) {
			newBody = getPageWrapper()
					.rebalanceColumnsFromStorageFormat(newBody,
							Arrays.asList(newMacro));
		}
		Confluence.savePage(getPage(), newBody, "change " + getElementType()
				+ " " + getName() + " to " + getValue(), false);

		List<MacroDefinition> elements = new ArrayList<MacroDefinition>();
		// The reply carries the layer macro looked up by getLayerId after the save.
		elements.add(getPageWrapper().layer(getLayerId()));
		JSONObject json = PageDesignerResponse.jsonResponse(getPage(), true,
				elements, "change", isReload() || conversion);
		// The request fields are echoed back, including the possibly converted elementId.
		json.put("elementType", getElementType());
		json.put("elementId", getElementId());
		json.put("container", getContainerName());
		json.put("name", getName());
		json.put("value", getValue());
		setJSONResult(json);
		return SUCCESS;
	}
}
