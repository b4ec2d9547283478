/*
 * Creates, or fetches if it already exists, a menu page of one of three kinds (one-level,
 * two-level or panels) in the Theme Press default space and returns it as a JSON designer
 * response. The kind comes from three boolean request parameters, and a blank title returns a
 * localized JSON error first.
 */
package com.bravelix.themepress.actions;

import com.atlassian.confluence.json.parser.JSONObject;
import com.atlassian.confluence.pages.Page;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.model.SpaceWrapper;
import com.bravelix.themepress.util.ArchitectDesignerResponse;

public class AddMenuAction extends ThemePressActionSupport {
	protected String name;
	protected boolean oneLevelMenu;
	protected boolean twoLevelMenu;
	protected boolean panelsMenu;
	
	@Override
	public String execute() throws Exception {
		if (!BravelixString.isSet(getName())) {
			return setJSONError(Confluence.getText("com.bravelix.menu.title.cannot.be.blank"));
		}
		Page newMenu = null;
		SpaceWrapper defaultsSpaceWrapper = SpaceWrapper.getThemePressDefaultSpaceWrapper();
		// The flags are tested in a fixed order, so when several are true the one-level menu wins,
		// then the two-level one; when none is true, no menu page is created or fetched.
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

	public void setName(String aName) {
		name = aName;
	}

	public boolean isOneLevelMenu() {
		return oneLevelMenu;
	}

	public void setOneLevelMenu(boolean aOneLevelMenu) {
		oneLevelMenu = aOneLevelMenu;
	}

	public boolean isTwoLevelMenu() {
		return twoLevelMenu;
	}

	public void setTwoLevelMenu(boolean aTwoLevelMenu) {
		twoLevelMenu = aTwoLevelMenu;
	}

	public boolean isPanelsMenu() {
		return panelsMenu;
	}

	public void setPanelsMenu(boolean aPanelsMenu) {
		panelsMenu = aPanelsMenu;
	}
	
}
