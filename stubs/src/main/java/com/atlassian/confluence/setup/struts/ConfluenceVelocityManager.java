/* Stand-in for the Confluence host: the Velocity context that the host gives every template. */
package com.atlassian.confluence.setup.struts;

import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.spring.container.ContainerManager;

import host.PluginLoader;

import java.util.List;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;

public class ConfluenceVelocityManager {

	/**
	 * A new context with the host's helpers: generalUtil, htmlUtil and, once the site runs, i18n;
	 * then the velocity-context-items of the enabled plug-ins, each under its context key.
	 */
	public static Context getConfluenceVelocityContext() {
		VelocityContext context = new VelocityContext();
		context.put("generalUtil", new GeneralUtil());
		context.put("htmlUtil", new HtmlUtil());
		Object i18n = ContainerManager.getComponent("i18NBean");
		if (i18n != null) {
			context.put("i18n", i18n);
		}
		PluginAccessor plugins = (PluginAccessor) ContainerManager.getComponent("pluginAccessor");
		for (Plugin plugin : plugins == null ? List.<Plugin>of() : plugins.getEnabledPlugins()) {
			for (Object module : plugin.getModuleDescriptors()) {
				if (module instanceof PluginLoader.ContextItem item) {
					context.put(item.contextKey(), item.instance());
				}
			}
		}
		return context;
	}
}
