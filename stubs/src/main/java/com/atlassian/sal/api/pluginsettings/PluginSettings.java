/* Stand-in for the Confluence host: a plug-in's settings in the site's global context. */
package com.atlassian.sal.api.pluginsettings;

/**
 * Holds nothing here; real settings store values by key with get, put and remove.
 */
public class PluginSettings {
}
