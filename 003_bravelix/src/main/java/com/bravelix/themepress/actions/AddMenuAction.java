/*
 * Handles a POST that adds a menu page with the submitted title to the Theme Press defaults space
 * and replies with JSON that describes it. Request parameters set the title and three boolean
 * menu-kind flags through the setters before execute runs, and the flags decide which getOrCreate
 * method on the defaults space wrapper is called.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.pages.Page;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.model.SpaceWrapper;
import com.bravelix.themepress.util.ArchitectDesignerResponse;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class AddMenuAction extends ThemePressActionSupport {
	protected String name;
	/**
	 * Each of the three flags defaults to false unless the request sets it, so a request normally
	 * sets exactly one of them.
	 */
	protected boolean oneLevelMenu;
	protected boolean twoLevelMenu;
	protected boolean panelsMenu;

	@PermittedMethods({HttpMethod.POST})
	@Override
	public String execute() throws Exception {
		// An unset title returns a localised JSON error before any flag is looked at.
		if (!BravelixString.isSet(getName())) {
			return setJSONError(Confluence.getText(
					"com.bravelix.menu.title.cannot.be.blank"));
		}
		Page newMenu = null;
		SpaceWrapper defaultsSpaceWrapper = SpaceWrapper.
				getThemePressDefaultSpaceWrapper();
		// The flags are tested in a fixed order and the first true one wins: a request with both
		// oneLevelMenu and panelsMenu set gets a one-level menu.
		if (isOneLevelMenu()) {
			newMenu = defaultsSpaceWrapper.getOrCreateOneLevelMenu(getName());
		} else if (isTwoLevelMenu()) {
			newMenu = defaultsSpaceWrapper.getOrCreateTwoLevelMenu(getName());
		} else if (isPanelsMenu()) {
			newMenu = defaultsSpaceWrapper.getOrCreatePanelsMenu(getName());
		}
		JSONObject json = ArchitectDesignerResponse.jsonResponse(newMenu, true);
		setJSONResult(json);
		return SUCCESS;	
	}

	public String getName() {
		return name;
	}

	@StrutsParameter
	public void setName(String aName) {
		name = aName;
	}

	public boolean isOneLevelMenu() {
		return oneLevelMenu;
	}

	@StrutsParameter
	public void setOneLevelMenu(boolean aValue) {
		oneLevelMenu = aValue;
	}

	public boolean isTwoLevelMenu() {
		return twoLevelMenu;
	}

	@StrutsParameter
	public void setTwoLevelMenu(boolean aValue) {
		twoLevelMenu = aValue;
	}

	public boolean isPanelsMenu() {
		return panelsMenu;
	}

	@StrutsParameter
	public void setPanelsMenu(boolean aValue) {
		panelsMenu = aValue;
	}
}
