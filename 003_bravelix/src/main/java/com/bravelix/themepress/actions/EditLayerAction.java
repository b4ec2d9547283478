/*
 * Handles add, duplicate and remove requests for content-layer macros on a page, answering as
 * JSON. A new layer takes the requested layer type and goes next to the given layer, before it
 * unless the after flag is set. The focus id then names the new layer, and its rendered HTML is
 * sent back with it.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.bravelix.core.confluence.Confluence;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class EditLayerAction extends AbstractPageDesignActionSupport {
	protected String layerType;

	public EditLayerAction() {
	}

	@PermittedMethods(HttpMethod.POST)
	public String add() {
		// A set duplicate flag turns an add request into a duplicate of the given layer.
		if (isDuplicateSet()) return duplicate();
		try {
			setFocusId(getPageWrapper().addLayer(
				getLayerId(),
				getLayerType(),
				!isAfterSet()));
			MacroDefinition layer = getPageWrapper().layer(getFocusId());
			String html = Confluence.render(layer, getPage());
			return setJSONSuccess("add",
				"content-layer-" + getFocusId(),
				layer,
				html);
		}
		catch (Exception ex) {
			addActionError(ex.getMessage());
			return setJSONError(ex.getMessage());
		}
	}

	public String duplicate() {
		try {
			// Unlike add, duplicate returns only the new layer macro, without rendered HTML.
			setFocusId(getPageWrapper().duplicateLayer(getLayerId()));
			return setJSONSuccess("duplicate",
				"content-layer-" + getFocusId(),
				getPageWrapper().layer(getFocusId()));
		}
		catch (Exception ex) {
			addActionError(ex.getMessage());
			return setJSONError(ex.getMessage());
		}
	}

	@PermittedMethods(HttpMethod.POST)
	public String remove() {
		try {
			getPageWrapper().removeLayer(getLayerId());
			return setJSONSuccess("remove",
				"content-layer-" + getLayerId());
		}
		catch (Exception ex) {
			addActionError(ex.getMessage());
			return setJSONError(ex.getMessage());
		}
	}

	public String getLayerType() {
		return layerType;
	}

	@StrutsParameter
	public void setLayerType(String layerType) {
		this.layerType = layerType;
	}
}
