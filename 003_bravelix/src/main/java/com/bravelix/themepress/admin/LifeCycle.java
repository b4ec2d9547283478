/*
 * Lifecycle hook that calls ThemePlugin.resetThemes when the application starts up; shutdown does
 * nothing.
 */
package com.bravelix.themepress.admin;

import com.atlassian.config.lifecycle.LifecycleContext;
import com.atlassian.config.lifecycle.LifecycleItem;
import com.bravelix.themepress.settings.ThemePlugin;

public class LifeCycle implements LifecycleItem {
	public void shutdown(LifecycleContext context) throws Exception {
	}

	public void startup(LifecycleContext context) throws Exception {
		ThemePlugin.resetThemes();
	}
}
