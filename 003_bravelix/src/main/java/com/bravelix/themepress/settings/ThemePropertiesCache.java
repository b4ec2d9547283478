/*
 * Spring component wrapping an Atlassian cache of ThemeProperties keyed by theme name, which
 * ThemeProperties reaches through its static accessor. Entries expire an hour after being written,
 * and at most 100 are held. remove drops one entry and reset drops all of them, so the next lookup
 * rebuilds that theme's settings from its file.
 */
package com.bravelix.themepress.settings;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheFactory;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ThemePropertiesCache
{
    protected static final String CACHE_NAME = ThemePropertiesCache.class.getName() + ".dataCache";

    protected final Cache<String,ThemeProperties> cache;

    @Autowired
    public ThemePropertiesCache(@ComponentImport CacheFactory cacheFactory)
    {
        // The loader is null, so a miss returns null, and ThemeProperties.getThemeProperties
        // creates and puts the entry itself. The cache is remote and replicates copies of its
        // values.
        cache = cacheFactory.getCache(CACHE_NAME, null,
                new CacheSettingsBuilder()
                .remote()
                .replicateViaCopy()
                .expireAfterWrite(60, TimeUnit.MINUTES)
                .maxEntries(100)
                .build());
    }

    protected Cache<String,ThemeProperties> getCache()
    {
        return cache;
    }

    public ThemeProperties getThemeProperties(String themeName)
    {
        return getCache().get(themeName);
    }

    public void put(String key, ThemeProperties value)
    {
        getCache().put(key, value);
    }

    protected void remove(String themeName)
    {
        getCache().remove(themeName);
    }

    public void reset()
    {
        this.getCache().removeAll();
    }
}
