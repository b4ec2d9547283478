/*
 * Space action with three commands that change the external development mode settings. disable
 * clears the use flag by storing null, and enable stores "on". setDirectory saves the location
 * bound from the request.
 */
package com.bravelix.themepress.admin;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.bravelix.core.develop.ExternalDevelopmentModeSettings;

public class ConfigureExternalDevelopmentModeAction extends AbstractSpaceAction {

    /**
     * Defaults to an empty string, so setDirectory stores "" when no location parameter is bound.
     */
    protected String externalLocation = "";

    public String disable() {
	ExternalDevelopmentModeSettings.setUseThemeDevEnv(null);
	return SUCCESS;
    }

    public String enable() {
	ExternalDevelopmentModeSettings.setUseThemeDevEnv("on");
	return SUCCESS;
    }

    public String getExternalLocation() {
	return this.externalLocation;
    }

    public String setDirectory() {
	ExternalDevelopmentModeSettings.setExternalLocation(getExternalLocation());
	return SUCCESS;
    }

    public void setExternalLocation(String aExternalLocation) {
	this.externalLocation = aExternalLocation;
    }
}
