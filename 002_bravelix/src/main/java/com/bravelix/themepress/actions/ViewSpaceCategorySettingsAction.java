/*
 * Admin-only view that performs no work in execute. Its static accessors pass category names and
 * per-category settings straight from SpaceCategorySettings to the page. validate adds a
 * permissions error for non-administrators.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.settings.SpaceArchitectSettings;
import com.bravelix.themepress.settings.SpaceCategorySettings;

import java.util.List;

public class ViewSpaceCategorySettingsAction extends ThemePressActionSupport {

    public String execute() throws Exception {
	return "success";
    }

    /**
     * Static, so callers need no action instance to read a category's settings.
     */
    public static SpaceArchitectSettings getCategorySettings(
	    String categoryName) {
	return SpaceCategorySettings.getSpaceCategorySettings(categoryName);
    }

    public static List<String> getCategories() {
	return SpaceCategorySettings.getCategories();
    }

    @Override
    public void validate() {
	super.validate();
	if (!Confluence.isConfluenceAdministrator()) {
	    addActionError(getText("bravelix.config.insufficient.permissions"));
	}
    }
}
