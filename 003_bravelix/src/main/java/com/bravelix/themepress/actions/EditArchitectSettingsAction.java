/*
 * Stores the selected value for an architect page title, and sets the space's
 * override-default-page flag for that title. execute accepts only POST, passes a context page to
 * BravelixThemeSettings.setArchitectPageName, and answers in JSON. overrideDefault accepts only
 * GET, writes the flag through SpaceWrapper and returns SUCCESS.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.xwork.HttpMethod;
import com.atlassian.xwork.PermittedMethods;
import com.bravelix.themepress.model.SpaceWrapper;
import com.bravelix.themepress.settings.BravelixThemeSettings;
import com.bravelix.themepress.util.ThemePress;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class EditArchitectSettingsAction extends ArchitectAwarePageAction {

	protected String selected;
	protected boolean overrideDefault;

	@PermittedMethods( { HttpMethod.POST })
	public String execute() throws Exception {
		try {
			// In the ThemePress default space the context page is null, so the setting is stored
			// without a page; any other space passes the current page.
			AbstractPage contextPage = (!ThemePress.getThemePressDefaultSpace().getKey().equals(getSpaceKey()))
				? (getPage()) : (null);
			BravelixThemeSettings.setArchitectPageName(contextPage, getArchitectPageTitle(),
				getSelected());
		} catch (Exception ex) {
			return setJSONError(ex.getMessage());
		}
		return jsonSuccess();
	}

	public String getSelected() {
		return selected;
	}

	public boolean isOverrideDefault() {
		return overrideDefault;
	}

	@PermittedMethods( { HttpMethod.GET })
	public String overrideDefault() throws Exception {
		SpaceWrapper.get(getSpace()).setOverrideDefaultPage(getArchitectPageTitle(),
			isOverrideDefault());
		return SUCCESS;
	}

	@StrutsParameter
	public void setOverrideDefault(boolean overrideDefault) {
		this.overrideDefault = overrideDefault;
	}

	@StrutsParameter
	public void setSelected(String selected) {
		this.selected = selected;
	}
}
