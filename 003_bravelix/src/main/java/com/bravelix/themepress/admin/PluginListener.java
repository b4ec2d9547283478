/*
 * Reinstalls the built-in themes and resets the ThemePress caches when a plug-in whose key starts
 * with "com.bravelix.themepress" is installed. Any failure is logged rather than propagated.
 */
package com.bravelix.themepress.admin;

import com.atlassian.confluence.event.events.plugin.PluginInstallEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.bravelix.core.listeners.BravelixEventListener;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.themepress.settings.ThemePlugin;
import com.bravelix.themepress.util.ThemePress;

import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named
public class PluginListener extends BravelixEventListener {

	@Inject
	public PluginListener(@ConfluenceImport EventPublisher eventPublisher) {
		super(eventPublisher);
	}

	@EventListener
	public void pluginInstallEvent(PluginInstallEvent event) {
		try {
			// The early return skips the final reset too, so installing unrelated plug-ins leaves
			// the caches untouched.
			if (!event.getPluginKey().startsWith("com.bravelix.themepress")) {
				return;
			}
			ThemePlugin.installBuiltInPlugins(true);
			ThemePress.resetCaches();
		}
		catch (Exception ex) {
			BravelixLog.logError(
				"Error occurred when updating built-in themes when an add-on was enabled.",
				ex);
		}
		// Reached after a successful reinstall, which means caches are reset twice, or after a
		// logged failure.
		ThemePress.resetCaches();
	}

}
