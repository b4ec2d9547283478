/*
 * Moves one content macro, such as a layer, column or block, inside a page's storage format and
 * saves the result. The macro is cut out first. If the element leaves its layer for another and
 * that layer has no blocks left, the layer is removed. The element is then appended to its
 * container when no target exists, or inserted beside the target. The move is verified, columns
 * are rebalanced and the page is saved, and the response lists the affected layers.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.json.parser.JSONObject;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.confluence.MacroParser;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.util.PageDesignerResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Move a ThemePress row, column, or block to a different location on a page.
 */
public class MovePageElementAction extends AbstractPageDesignActionSupport {
	protected String elementType;
	protected String elementId;
	protected String containerType;
	protected String containerId;
	protected String targetId;
	protected String targetLayerId;
	protected String after;

	/**
	 * Move the element next to the target element, before it unless after is set, or into the
	 * container when there is no target.
	 */
	@Override
	public String execute() throws Exception {
		String body = Confluence.getBodyAsString(getPage());

		// All three lookups read the unchanged body. A missing target is allowed, but a missing
		// element or container ends the request with a JSON error.
		MacroDefinition moving = getPageWrapper().contentMacroFromStorageFormat(body, "content-" + getElementType(),
				getElementId());
		MacroDefinition target = getPageWrapper().contentMacroFromStorageFormat(body, "content-" + getElementType(),
				getTargetId());
		MacroDefinition container = getPageWrapper().contentMacroFromStorageFormat(body,
				"content-" + getContainerType(), getContainerId());

		if (moving == null)
			return setJSONError("Cannot find content-" + getElementType() + " macro " + getElementId() + " on "
					+ getPage());
		if (container == null)
			return setJSONError("Cannot find content-" + getContainerType() + " macro " + getContainerId() + " on "
					+ getPage());

		String newBody = MacroParser.removeMacroFromStorageFormat(getPage(), body, moving);

		// The source layer is read from the body after the removal, so its remaining blocks
		// reflect the cut.
		MacroDefinition layer = getPageWrapper().layerFromStorageFormat(newBody, getLayerId());
		if (layer == null) {
			return setJSONError("Cannot find content-layer macro " + getLayerId() + " on " + getPage());
		}

		// Check if the layer is empty
		if (!getLayerId().equals(getTargetLayerId())) {
			// The emptiness check only runs when the element goes to another layer; within one
			// layer the element is put back into it.
			List<MacroDefinition> blocksRemaining = getPageWrapper().blocksFromStorageFormat(layer.getBodyText());

			if (blocksRemaining.isEmpty()) {
				// Remove the empty layer.
				newBody = MacroParser.removeMacroFromStorageFormat(getPage(), newBody, layer);
			}
		}

		if (target == null)
		// dropping into empty container
		{
			// The container is found again in the edited body, since the earlier copy came from
			// the body before the removal. The moved macro's markup is appended after its existing
			// body.
			container = MacroParser.firstMacroFromStorageFormat(getPage(), newBody, "content-" + getContainerType(),
					"id", getContainerId());

			MacroDefinition newContainer = MacroParser.clone(container);
			MacroParser.setBody(newContainer,
					container.getBodyText() + MacroParser.macroAsStorageFormat(getPage(), moving));

			newBody = MacroParser.replaceMacroInStorageFormat(getPage(), newBody, container, newContainer);
		} else // dropping near something else
		{
			// The target is likewise found again in the edited body. The last argument is true,
			// placing the element before the target, whenever after is not set.
			target = getPageWrapper().contentMacroFromStorageFormat(newBody, "content-" + getElementType(),
					getTargetId());
			newBody = MacroParser.insertMacroIntoStorageFormat(getPage(), newBody, moving, target,
					!BravelixString.isSet(getAfter()));
		}

		// If the element cannot be found after the insert, an error is returned and the page is
		// not saved.
		if (getPageWrapper().contentMacroFromStorageFormat(newBody, "content-" + getElementType(),
				getElementId()) == null) {
			return setJSONError("There was a problem moving content-" + getElementType() + " macro " + getElementId());
		}

		newBody = getPageWrapper().rebalanceColumnsFromStorageFormat(newBody);

		Confluence.savePage(getPage(), newBody, getElementType() + " moved", false);

		List<MacroDefinition> elements = new ArrayList<MacroDefinition>();
		// The source layer is always listed and the target layer only when it differs, so a move
		// within one layer sends that layer once.
		elements.add(getPageWrapper().layer(getLayerId()));
		if (!getLayerId().equals(getTargetLayerId())) {
			elements.add(getPageWrapper().layer(getTargetLayerId()));
		}

		JSONObject json = PageDesignerResponse.jsonResponse(getPage(), true, elements, "move", isReload());
		json.put("id", "content-" + getElementType() + "-" + getElementId());
		setJSONResult(json);
		return SUCCESS;
	}

	@Override
	public String getAfter() {
		return after;
	}

	public String getContainerId() {
		return containerId;
	}

	public String getContainerType() {
		return containerType;
	}

	@Override
	public String getElementId() {
		return elementId;
	}

	@Override
	public String getElementType() {
		return elementType;
	}

	public String getTargetId() {
		return this.targetId;
	}

	public String getTargetLayerId() {
		return this.targetLayerId;
	}

	@Override
	public void setAfter(String after) {
		this.after = after;
	}

	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}

	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}

	@Override
	public void setElementId(String elementId) {
		this.elementId = elementId;
	}

	@Override
	public void setElementType(String elementType) {
		this.elementType = elementType;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public void setTargetLayerId(String targetLayerId) {
		this.targetLayerId = targetLayerId;
	}

}
