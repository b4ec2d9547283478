/*
 * Grants or withdraws a group's access to the named theme and reports the group back as the action
 * result. validate adds an action error when the current user lacks access to the theme, or would
 * not keep it without the group. add and remove turn any exception from ThemePluginAccess into an
 * action error and return ERROR.
 */
package com.bravelix.themepress.actions;

import com.bravelix.themepress.designer.ThemePluginAccess;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class ThemeAccessGroupAction extends ThemePressActionSupport {

	protected String group;

	public String add() throws Exception {
		try {
			ThemePluginAccess.addThemeAccessGroup(getGroup(), getThemeName());
			setResult(getGroup());
			return SUCCESS;
		} catch (Exception ex) {
			addActionError(ex.getMessage());
			return ERROR;
		}
	}

	public String remove() throws Exception {
		try {
			ThemePluginAccess.removeThemeAccessGroup(getGroup(), getThemeName());
			setResult(getGroup());
			return SUCCESS;
		} catch (Exception ex) {
			addActionError(ex.getMessage());
			return ERROR;
		}
	}

	public String getGroup() {
		return group;
	}

	@StrutsParameter
	public void setGroup(String g) {
		group = g;
	}

	@Override
	public void validate() {
		super.validate();
		if (!ThemePluginAccess.hasThemeAccess(getThemeName())) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
		if (!ThemePluginAccess.hasThemeAccessWithoutGroup(getThemeName(), getGroup())) {
			addActionError(getText("com.bravelix.themepress.removing.group.loses.theme.access"));
		}
	}

}
