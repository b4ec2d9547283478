/*
 * Spring component that keeps compiled CSS strings in an Atlassian cache keyed by bundle name.
 * getCSS trims the request key to its first path segment and lets ThemeCssCacheHelper decide from
 * the last compile time whether the entry is stale. On a miss it computes the CSS with
 * calculateCss, records the time and stores the result. reset with no arguments clears every
 * entry.
 */
package com.bravelix.themepress.settings;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheFactory;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.bravelix.core.util.BravelixDate;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ThemeCssCache {
  // ======================================================================
  // Main Methods
  // ======================================================================

  @Autowired
  public ThemeCssCache(@ComponentImport CacheFactory cacheFactory) {
    // No loader is given, so a miss returns null and getCSS does the computing; entries expire
    // five hours after their last access, and at most 50 are kept.
    this.cache = cacheFactory.getCache(
               CACHE_NAME,
                    null,
                    new CacheSettingsBuilder()
                        .remote()
                        .replicateViaCopy()
                        .expireAfterAccess(5, TimeUnit.HOURS)
                        .maxEntries(50)
                        .build());
  }

  public static String getBundleName(String themeName, String tweaker,
      String mediaType) {
    // For example, ("dark", "blue", null) gives "dark~~~blue~~~all", because an unset media type
    // falls back to "all".
    return themeName + "~~~" + tweaker + "~~~"
        + (BravelixString.isSet(mediaType) ? mediaType : MEDIA_TYPE_ALL);
  }

  public String getCSS(String cacheKey) {
    // "dark~~~blue~~~all/x.css" is read under "dark~~~blue~~~all", and any later path segments are
    // ignored.
    String key = new BravelixList<String>(cacheKey.split("/")).first();
    ThemeCssCacheHelper cacheHelper = new ThemeCssCacheHelper(key,
        getCompiledAt());
    if (cacheHelper.needsUpdate())
      reset(key);

    String css = getCache().get(key);
    if (css == null) {
      css = ThemeCssCacheHelper.calculateCss(key);
      // One timestamp serves every key, so it records the latest compile of any bundle and is the
      // value passed to each helper.
      compiledAt = BravelixDate.nowMs();
      // The value is stored under the same shortened key that is used for reading.
      getCache().put(key, css);
    }
    return css;
  }

  public long getCompiledAt() {
    return compiledAt;
  }

  protected Cache<String, String> getCache() {
    return cache;
  }

  public void reset() {
    getCache().removeAll();
  }

  protected void reset(String cacheKey) {
    getCache().remove(cacheKey);
  }

  // ======================================================================
  // Constants
  // ======================================================================

  protected static final String CACHE_NAME = ThemeCssCache.class.getName()
      + ".dataCache";

  public final static String MEDIA_TYPE_ALL = "all";

  public final static String MEDIA_TYPE_PRINT = "print";

  public final static String MEDIA_TYPE_EDIT = "edit";

  // ======================================================================
  // Properties
  // ======================================================================

  protected Cache<String, String> cache;

  protected long compiledAt = 0;
}
