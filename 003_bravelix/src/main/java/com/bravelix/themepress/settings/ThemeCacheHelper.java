/*
 * Abstract base for cache helpers that holds a cache key, its type and a compile timestamp. The
 * key is split once, at construction, on "~~~", the separator ThemeCssCache.getBundleName uses, so
 * "dark~~~blue~~~print" gives the bits dark, blue and print. Theme name and tweaker are not taken
 * from the bits here; they stay null until their setters are called.
 */
package com.bravelix.themepress.settings;

import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;

public abstract class ThemeCacheHelper {

  public ThemeCacheHelper(String key, String type, long compiledAt) {
    this.key = key;
    this.type = type;
    this.compiledAt = compiledAt;
    bits = BravelixString.split(getKey(), "~~~");
  }

  public BravelixList<String> getBits() {
    return bits;
  }

  private long getCompiledAt() {
    return compiledAt;
  }

  public String getKey() {
    return key;
  }

  public String getThemeName() {
    return themeName;
  }

  public String getTweaker() {
    return tweaker;
  }

  public String getType() {
    return type;
  }

  public boolean isDeveloperMode() {
    return ExternalDevelopmentMode.isDeveloperMode();
  }

  public void setCompiledAt(long compiledAt) {
    this.compiledAt = compiledAt;
  }

  public void setThemeName(String themeName) {
    this.themeName = themeName;
  }

  public void setTweaker(String tweaker) {
    this.tweaker = tweaker;
  }

  protected String key;

  protected String themeName;

  protected String tweaker;

  protected String type;

  protected long compiledAt = 0;

  protected BravelixList<String> bits;
}
