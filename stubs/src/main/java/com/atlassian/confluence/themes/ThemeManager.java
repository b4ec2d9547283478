/*
 * Stand-in for the Confluence host: the themes the enabled plug-ins offer, and the theme key of
 * the site and of each space (null: the host's default theme).
 */
package com.atlassian.confluence.themes;

import com.atlassian.confluence.plugin.descriptor.ThemeModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.spring.container.ContainerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ThemeManager {

	protected volatile String globalThemeKey;
	protected final Map<String, String> spaceThemeKeys = new ConcurrentHashMap<>();

	public List<ThemeModuleDescriptor> getAvailableThemeDescriptors() {
		List<ThemeModuleDescriptor> themes = new ArrayList<>();
		PluginAccessor accessor = (PluginAccessor) ContainerManager.getComponent("pluginAccessor");
		if (accessor != null) {
			for (Plugin plugin : accessor.getEnabledPlugins()) {
				for (Object module : plugin.getModuleDescriptors()) {
					if (module instanceof ThemeModuleDescriptor) {
						themes.add((ThemeModuleDescriptor) module);
					}
				}
			}
		}
		return themes;
	}

	public String getGlobalThemeKey() {
		return globalThemeKey;
	}

	public void setGlobalThemeKey(String themeKey) {
		this.globalThemeKey = themeKey;
	}

	public String getSpaceThemeKey(String spaceKey) {
		return spaceKey == null ? null : spaceThemeKeys.get(spaceKey);
	}

	/** A null key puts the space back on the site's theme. */
	public void setSpaceThemeKey(String spaceKey, String themeKey) {
		if (themeKey == null) {
			spaceThemeKeys.remove(spaceKey);
		} else {
			spaceThemeKeys.put(spaceKey, themeKey);
		}
	}
}
