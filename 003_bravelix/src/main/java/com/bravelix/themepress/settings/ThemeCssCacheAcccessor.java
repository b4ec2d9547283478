/*
 * Spring calls the setter once it has built the ThemeCssCache, putting it in a static field so
 * static code can reach it through getThemeCssCache; until then the getter returns null.
 */
package com.bravelix.themepress.settings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ThemeCssCacheAcccessor {
  @Autowired
  public void setThemeCssCache(ThemeCssCache themeCssCache) {
    ThemeCssCacheAcccessor.themeCssCache = themeCssCache;
  }

  public static ThemeCssCache getThemeCssCache() {
    return themeCssCache;
  }

  protected static ThemeCssCache themeCssCache;
}
