/*
 * Copies the theme named by the inherited themeName to newThemeName through ThemePlugin.copy, with
 * force passed through unchanged. On success the new name becomes the result and the theme caches
 * are reset. validate checks theme access first.
 */
package com.bravelix.themepress.actions;

import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.bravelix.themepress.designer.ThemePluginAccess;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.util.ThemePress;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class CopyThemeAction extends ThemePressActionSupport {
	protected String newThemeName;
	protected boolean force;
	
	@PermittedMethods({HttpMethod.POST})
	@Override
	public String execute() throws Exception {		
		try {
			// The new name becomes the result only when copy returns normally. An exception
			// becomes an action error and ERROR is returned, so caches stay untouched.
			ThemePlugin.copy(getThemeName(), getNewThemeName(), isForce());
			setResult(getNewThemeName());
		}catch (Exception exception) {
			addActionError(exception.getMessage());
			return ERROR;
		}
		// Caches are reset only after a successful copy, so later lookups see the new theme.
		ThemePress.resetCaches();
		return SUCCESS;	
	}

	public String getNewThemeName() {
		return newThemeName;
	}

	public boolean isForce() {
		return force;
	}
	
	@StrutsParameter
	public void setForce(boolean aForce) {
		force = aForce;
	}

	@StrutsParameter
	public void setNewThemeName(String aName) {
		newThemeName = aName;
	}
	
	@Override
	public void validate() {
		super.validate();
		// Access to the source theme is always required. Access to the target name is checked only
		// when force is set. For example, copying A to B with force=false needs access to A only,
		// while force=true needs access to both.
		if (!ThemePluginAccess.hasThemeAccess(getThemeName())
				|| (isForce() && !ThemePluginAccess.hasThemeAccess(getNewThemeName()))) {
			addActionError(getText("bravelix.config.insufficient.permissions"));
		}
	}
}
