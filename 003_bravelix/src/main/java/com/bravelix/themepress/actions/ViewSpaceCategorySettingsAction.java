/*
 * Admin-only GET action that only renders its view. The view reads the list of space categories
 * and each category's settings through the static getters, which delegate to
 * SpaceCategorySettings. validate adds a permission error for callers who are not Confluence
 * administrators.
 */
package com.bravelix.themepress.actions;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.settings.SpaceArchitectSettings;
import com.bravelix.themepress.settings.SpaceCategorySettings;

import java.util.List;

@AdminOnly
public class ViewSpaceCategorySettingsAction extends ThemePressActionSupport {

	@PermittedMethods(HttpMethod.GET)
	@Override
	public String execute() throws Exception {
		return SUCCESS;
	}

	/**
	 * Static and free of action state, so it returns the same settings whichever action instance
	 * calls it.
	 */
	public static SpaceArchitectSettings getCategorySettings(String categoryName) {
		return SpaceCategorySettings.getSpaceCategorySettings(categoryName);
	}

	public static List<String> getCategories() {
		return SpaceCategorySettings.getCategories();
	}

	@Override
	public void validate() {
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			this.addActionError(this.getText("bravelix.config.insufficient.permissions"));
		}
	}

}
