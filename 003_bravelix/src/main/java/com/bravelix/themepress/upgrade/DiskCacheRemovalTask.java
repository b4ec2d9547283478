package com.bravelix.themepress.upgrade;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.bravelix.core.util.BravelixFile;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

/**
 * SAL upgrade task that deletes the css, js and page cache directories under the Bravelix file area.
 * Because the build number drops to 0 once they are gone, the task reports nothing to do on later
 * runs.
 */
public class DiskCacheRemovalTask implements PluginUpgradeTask {

    PluginSettings settings;
    static private String CSS_CACHE_DIR = "css_cache";
    static private String JS_CACHE_DIR = "js_cache";
    static private String PAGE_CACHE_DIR = "page_cache";
    /**
     * Resolved once at class load, so every instance checks the same three paths.
     */
    static private File cssCache = BravelixFile.getBravelixFile(CSS_CACHE_DIR);
    static private File jsCache = BravelixFile.getBravelixFile(JS_CACHE_DIR);
    static private File pageCache = BravelixFile.getBravelixFile(PAGE_CACHE_DIR);

    public DiskCacheRemovalTask(PluginSettingsFactory pluginSettingsFactory) {
        this.settings = pluginSettingsFactory.createGlobalSettings();
    }

    // Reports build 1 only while any cache directory is still on disk
    public int getBuildNumber() {
        if (cssCache.exists() || jsCache.exists() || pageCache.exists()) {
            return 1;
        }
        else {
            return 0;
        }
    }

    public String getShortDescription() {
        return "Remove cache files from disk";
    }

    /**
     * Each directory is removed only if present, so a partly finished earlier run is simply
     * completed. No messages are returned.
     */
    public Collection<Message> doUpgrade() throws Exception {
        if (cssCache.exists()) {
            BravelixFile.removeFile(cssCache);
        }
        if (jsCache.exists()) {
            BravelixFile.removeFile(jsCache);
        }
        if (pageCache.exists()) {
            BravelixFile.removeFile(pageCache);
        }
        return Collections.emptySet();
    }

    public String getPluginKey() {
        return "com.bravelix.themepress";
    }

}
