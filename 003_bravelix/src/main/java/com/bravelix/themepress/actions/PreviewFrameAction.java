package com.bravelix.themepress.actions;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.model.PageWrapper;
import com.bravelix.themepress.util.ThemePress;

import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class PreviewFrameAction extends ThemePressActionSupport {

	protected String framePageTitle;

	/**
	 * Renders the layers of the named frame page, using a placeholder layer
	 * if the frame has none.
	 */
	public String execute() throws Exception {
		// A blank title is reported as a JSON error before any page lookup.
		if (!BravelixString.isSet(getFramePageTitle())) {
			return setJSONError(
				Confluence.getText("com.bravelix.frame.title.cannot.be.blank"));
		}
		Page frame = ThemePress.getArchitectPage(getFramePageTitle());
		PageWrapper wrapper = PageWrapper.get(frame);
		List<MacroDefinition> layers = wrapper.layers();
		// A frame without layers gets a placeholder layer so the preview still renders something.
		if (layers.isEmpty()) {
			layers.add(wrapper.fakeLayerMacro());
		}
		String renderedLayers = wrapper.renderLayoutMacros(layers);
		setResult(renderedLayers);
		return SUCCESS;
	}

	/**
	 * Retrieves the title of the frame page to preview.
	 */
	public String getFramePageTitle() {
		return framePageTitle;
	}

	@StrutsParameter
	public void setFramePageTitle(String aTitle) {
		this.framePageTitle = aTitle;
	}
}
