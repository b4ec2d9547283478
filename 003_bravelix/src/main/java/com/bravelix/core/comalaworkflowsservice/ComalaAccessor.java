package com.bravelix.core.comalaworkflowsservice;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.bravelix.core.confluence.Confluence;

/**
 * The way to the workflow add-on, when the site has it.
 */
public class ComalaAccessor {

	public static final String COMALA_PLUGIN_KEY = "com.comalatech.workflow";

	/**
	 * The add-on's plug-in while it is installed and enabled; null otherwise.
	 */
	public static Plugin getComala() {
		// A missing accessor gives null instead of throwing, the same answer as a site without the
		// add-on.
		PluginAccessor accessor = Confluence.getPluginAccessor();
		// The enabled check comes first, so an add-on that is installed but disabled is never
		// returned.
		return accessor != null && accessor.isPluginEnabled(COMALA_PLUGIN_KEY)
				? accessor.getPlugin(COMALA_PLUGIN_KEY)
				: null;
	}
}
