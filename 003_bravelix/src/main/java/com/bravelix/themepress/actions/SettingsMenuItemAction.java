/*
 * Abstract base for settings menu actions that keeps the url request parameter in its own field,
 * overriding the parent's url accessors.
 */
package com.bravelix.themepress.actions;


import org.apache.struts2.interceptor.parameter.StrutsParameter;

@SuppressWarnings("serial")
public abstract class SettingsMenuItemAction extends BravelixActionSupport {

	protected String url;

	// ==================================================================
	// Parameter

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	@StrutsParameter
	public void setUrl(String url) {
		this.url = url;
	}
}
