/*
 * Admin-only GET action that lists every space ThemePress reports as themed, each paired with its
 * theme name. validate adds a permission error for non-administrators.
 */
package com.bravelix.themepress.actions;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixList;
import com.bravelix.themepress.model.SpaceWrapper;
import com.bravelix.themepress.util.ThemePress;

@AdminOnly
public class ViewThemedSpacesAction extends ThemePressActionSupport {

	@PermittedMethods(HttpMethod.GET)
	@Override
	public String execute() throws Exception {
		return SUCCESS;
	}

	/**
	 * Builds a new list on each call, so every call reads the themed spaces and their theme names
	 * afresh.
	 */
	public BravelixList<ThemedSpace> getThemedSpaces() {
		BravelixList<ThemedSpace> themedSpaces = new BravelixList<>();
		for (Space space : ThemePress.getThemedSpaces()) {
			themedSpaces.add(new ThemedSpace(space));
		}
		return themedSpaces;
	}

	@Override
	public void validate() {
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			this.addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}

	/**
	 * Pairs a space with its theme name. The name is read once in the constructor and is not
	 * refreshed if the space's theme changes later.
	 */
	public class ThemedSpace {
		public Space space;
		public String theme;

		public ThemedSpace(Space space) {
			this.space = space;
			this.theme = SpaceWrapper.get(space).getThemeName();
		}

		public Space getSpace() {
			return space;
		}

		public String getTheme() {
			return theme;
		}

	}

}
