/*
 * Base for space settings menu actions that adds a key request parameter, bound through its
 * setter.
 */
package com.bravelix.themepress.actions;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public abstract class SpaceSettingsMenuItemAction extends SettingsMenuItemAction {

	protected String key;

	public String getKey() {
		return key;
	}

	@StrutsParameter
	public void setKey(String key) {
		this.key = key;
	}

}
