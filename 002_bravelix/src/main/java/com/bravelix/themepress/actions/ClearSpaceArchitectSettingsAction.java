/*
 * Clears architect settings for one space (execute), for every space, or for the spaces in one
 * category, and all three routes pass through clearSpaces. Either every listed space is processed
 * and the count becomes the result, or the first exception ends the loop and is added as an action
 * error, logged, and answered with ERROR.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.themepress.settings.BravelixThemeSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClearSpaceArchitectSettingsAction extends ThemePressActionSupport {
	protected String categoryName;
	
	public String clearAllSpaces() throws Exception {
		return clearSpaces(Confluence.getAllSpaces());
	}
	
	protected String clearSpaces(List<Space> spaces) throws Exception {
		// Clear the architect settings for all specified spaces
		try {
			for (Space space : spaces) {
				BravelixThemeSettings.clearSpaceArchitectSettings(space);
			}
		} catch (Exception ex) {
			addActionError(ex.getMessage());
			BravelixLog.logError("Failed to clear architect settings for spaces.", ex);
			return ERROR;
		}
		// The result is the size of the list that was given, so three spaces give "3".
		setResult(Integer.toString(spaces.size()));
		return SUCCESS;
	}

	public String clearCategorySpaces() throws Exception {
		// Wraps the single category name in a list and passes an empty list as the second
		// argument.
		return clearSpaces(Confluence.spacesWithCategories(Arrays.asList(getCategoryName()), new ArrayList<String>()));
	}
	
	@Override
	public String execute() throws Exception {
		return clearSpaces(Arrays.asList(getSpace()));
	}
	
	public String getCategoryName() {
		return categoryName;
	}
	
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	
}
