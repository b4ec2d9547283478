/*
 * Clears cached Velocity contexts whenever plugins or plugin modules are installed, uninstalled,
 * enabled or disabled. The code does not cache anything itself. Each of the six annotated handlers
 * forwards its event to handleEvent. handleEvent drops the macro context cache and the default
 * context held by BravelixVelocityContext, so the next read of either rebuilds it from the current
 * Confluence state.
 */
package com.bravelix.core.listeners;

import com.atlassian.confluence.event.events.plugin.PluginDisableEvent;
import com.atlassian.confluence.event.events.plugin.PluginEnableEvent;
import com.atlassian.confluence.event.events.plugin.PluginEvent;
import com.atlassian.confluence.event.events.plugin.PluginInstallEvent;
import com.atlassian.confluence.event.events.plugin.PluginModuleDisableEvent;
import com.atlassian.confluence.event.events.plugin.PluginModuleEnableEvent;
import com.atlassian.confluence.event.events.plugin.PluginUninstallEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.bravelix.core.confluence.BravelixVelocityContext;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.macros.BravelixMacroContext;

import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named
public class PluginEventListener extends BravelixEventListener {

    /**
     * The injected publisher is handed to the BravelixEventListener superclass unchanged.
     */
    @Inject
    public PluginEventListener(EventPublisher eventPublisher) {
        super(eventPublisher);
    }
    
    @EventListener
    public void pluginDisableEvent(PluginDisableEvent event) {
        handleEvent(event);
    }

    @EventListener
    public void pluginEnableEvent(PluginEnableEvent event) {
        handleEvent(event);
    }
    
    @EventListener
    public void pluginInstallEvent(PluginInstallEvent event) {
        handleEvent(event);
    }

    @EventListener
    public void pluginModuleDisableEvent(PluginModuleDisableEvent event) {
        handleEvent(event);
    }
    
    @EventListener
    public void pluginModuleEnableEvent(PluginModuleEnableEvent event) {
        handleEvent(event);
    }
    
    @EventListener
    public void pluginUninstallEvent(PluginUninstallEvent event) {
        handleEvent(event);
    }
    
    /**
     * The event's content is never read, so any plugin or module change clears both caches alike.
     * A later getDefaultVelocityContext call then builds a fresh map and restarts its 15-minute
     * expiry window.
     */
    protected void handleEvent(PluginEvent event) {
        BravelixLog.logDebug( "PluginEventListener is resetting the default velocity context for Bravelix macros.");
        BravelixMacroContext.resetDefaultVelocityContext();
        BravelixVelocityContext.resetDefaultVelocityContext();
    }
}
