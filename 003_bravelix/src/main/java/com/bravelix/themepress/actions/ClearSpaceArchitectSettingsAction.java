/*
 * Clears Theme Press architect settings for one space (execute), every space (clearAllSpaces) or
 * the spaces in one category (clearCategorySpaces). All three build a list of spaces and hand it
 * to clearSpaces, which on success stores the list size as the result. validate requires a
 * Confluence administrator.
 */
package com.bravelix.themepress.actions;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.themepress.settings.BravelixThemeSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

@AdminOnly
public class ClearSpaceArchitectSettingsAction extends ThemePressActionSupport {
	protected String categoryName;

	public String clearAllSpaces() throws Exception {
		List<Space> allSpaces = Confluence.getAllSpaces();
		return clearSpaces(allSpaces);
	}
	
	/**
	 * Spaces are cleared one at a time. The first exception stops the loop, so spaces earlier in
	 * the list stay cleared while later ones are untouched, and the request returns ERROR with the
	 * message as an action error. On success the result is the list size, for example "3" for
	 * three spaces, and an empty list gives "0".
	 */
	protected String clearSpaces(List<Space> aList) throws Exception {
		try {
			for (Space space : aList) {
				BravelixThemeSettings.clearSpaceArchitectSettings(space);
			}
		} catch (Exception exception) { 
			addActionError(exception.getMessage());
			BravelixLog.logError(
					"Failed to clear architect settings for spaces.", exception);
			return ERROR;
		}
		setResult(Integer.toString(aList.size()));
		return SUCCESS;	
	}
	
	@PermittedMethods({HttpMethod.POST})	
	public String clearCategorySpaces() throws Exception {
		// The category name is wrapped in a one-element list and passed with an empty second list.
		// Only spaces matching that single category are cleared.
		List<Space> spacesInCategory = Confluence.spacesWithCategories(
				Arrays.asList(getCategoryName()), new ArrayList());
		return clearSpaces(spacesInCategory);
	}
		
	@Override
	public String execute() throws Exception {
		// Clears just the space of the current request, so the result is always "1" on success.
		return clearSpaces(Arrays.asList(getSpace()));
	}
	
	public String getCategoryName() {
		return categoryName;
	}
	
	@StrutsParameter
	public void setCategoryName(String aCategoryName) {
		categoryName = aCategoryName;
	}

	@Override
	public void validate() {
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}	
}
