/*
 * Clears all ThemePress caches whenever a plugin is installed, uninstalled, enabled or disabled,
 * or when a plugin module is enabled or disabled. The event is not inspected, so this applies to
 * every plugin and module.
 */
package com.bravelix.themepress.admin;

import com.atlassian.confluence.event.events.plugin.PluginDisableEvent;
import com.atlassian.confluence.event.events.plugin.PluginEnableEvent;
import com.atlassian.confluence.event.events.plugin.PluginInstallEvent;
import com.atlassian.confluence.event.events.plugin.PluginModuleDisableEvent;
import com.atlassian.confluence.event.events.plugin.PluginModuleEnableEvent;
import com.atlassian.confluence.event.events.plugin.PluginUninstallEvent;
import com.atlassian.event.Event;
import com.atlassian.event.EventListener;
import com.bravelix.themepress.util.ThemePress;

public class PluginListener implements EventListener {

    protected static Class<?>[] HANDLED_EVENTS = {
    PluginDisableEvent.class,
	    PluginEnableEvent.class,
	    PluginInstallEvent.class,
	    PluginModuleDisableEvent.class,
	    PluginModuleEnableEvent.class,
	    PluginUninstallEvent.class,
    };

    public Class<?>[] getHandledEventClasses() {
	return HANDLED_EVENTS;
    }

    /**
     * Handles every listed event class the same way.
     */
    public void handleEvent(Event event) {
	ThemePress.resetCaches();
    }
}
