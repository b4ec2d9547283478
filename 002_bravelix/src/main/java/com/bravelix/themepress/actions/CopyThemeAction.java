/*
 * Copies the current theme under newThemeName, passes force on to ThemePlugin.copy, and sets the
 * new name as the result. A copy failure becomes an action error and returns ERROR, which skips
 * the cache reset; on success ThemePress caches are reset. validate lets only Confluence
 * administrators through.
 */
package com.bravelix.themepress.actions;

import com.bravelix.core.confluence.Confluence;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.util.ThemePress;

public class CopyThemeAction extends ThemePressActionSupport {
	protected String newThemeName;
	protected boolean force;
	
	@Override
	public String execute() throws Exception {
		// Copy the theme under the new name
		try {
			ThemePlugin.copy(getThemeName(), getNewThemeName(), isForce());
			setResult(getNewThemeName());
		} catch (Exception ex) {
			addActionError(ex.getMessage());
			return ERROR;
		}
		ThemePress.resetCaches();
		return SUCCESS;
	}
	
	public String getNewThemeName() {
		return newThemeName;
	}
	
	public boolean isForce() {
		return force;
	}
	
	public void setForce(boolean force) {
		this.force = force;
	}
	
	public void setNewThemeName(String newThemeName) {
		this.newThemeName = newThemeName;
	}

	@Override
	public void validate() {
		super.validate();
		if (!Confluence.isConfluenceAdministrator()) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}

}
