/*
 * Struts action whose enable, disable and setDirectory methods each write a value into the static
 * ExternalDevelopmentModeSettings and return the "success" result.
 */
package com.bravelix.themepress.admin;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class ConfigureExternalDevelopmentModeAction extends AbstractSpaceAction {
	protected String externalLocation = "";

	public String disable() {
		ExternalDevelopmentModeSettings.setUseThemeDevEnv(null);
		return "success";
	}

	public String enable() {
		ExternalDevelopmentModeSettings.setUseThemeDevEnv("on");
		return "success";
	}

	public String getExternalLocation() {
		return externalLocation;
	}

	/**
	 * Stores externalLocation as bound from the request through the annotated setter; if that
	 * parameter is not sent, the empty default is stored.
	 */
	public String setDirectory() {
		ExternalDevelopmentModeSettings.setExternalLocation(getExternalLocation());
		return "success";
	}

	@StrutsParameter
	public void setExternalLocation(String externalLocation) {
		this.externalLocation = externalLocation;
	}
}
