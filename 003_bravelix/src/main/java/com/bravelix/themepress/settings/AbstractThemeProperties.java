/*
 * Base class for theme settings, held in a map that is loaded lazily from a properties resource
 * named by each subclass. Reads go through get, and the boolean and integer getters convert its
 * result; writes go into the same in-memory map, and nothing here saves them back.
 * addBackwardCompatibilityDefaults fills in the keys a given map lacks without overwriting the
 * keys it already has.
 */
package com.bravelix.themepress.settings;

import com.atlassian.core.util.PropertyUtils;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.core.util.BravelixBoolean;
import com.bravelix.core.util.BravelixNumber;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public abstract class AbstractThemeProperties {
  protected static void addBackwardCompatibilityDefaults(Map properties) {
    for (String key : BravelixThemeSettings
        .getBackwardCompatibilityThemeDefaults().keySet()) {
      // Only copy in the current BravelixThemeSettings if the current
      // file does not have it.
      if (!properties.containsKey(key)) {
        properties.put(key, BravelixThemeSettings
            .getBackwardCompatibilityThemeDefaults().get(key));
      }
    }
  }

  protected Map defaultSettings() {
    try {
      // A missing resource is logged and yields empty Properties, so settings become an empty map
      // rather than null and every get returns null.
      return PropertyUtils.getPropertiesFromStream(ThemeResourceServlet
          .themeResource(getPropertiesFile()));
    } catch (FileNotFoundException e) {
      BravelixLog.logError("Failed to read theme settings from file: "
          + getPropertiesFile(), e);
      return new Properties();
    }
  }

  public String get(String aKey) {
    // Values stored through set(String, Object) must be Strings to be read back here, or the cast
    // throws.
    return (String) getSettings().get(aKey);
  }

  public boolean getBoolean(String key) {
    return getBoolean(key, false);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    return BravelixBoolean.booleanValue(get(key), defaultValue);
  }

  public int getInteger(String key) {
    return BravelixNumber.integerValue(get(key));
  }

  protected abstract String getPropertiesFile();

  protected Map getSettings() {
    // The map is loaded on first use and kept until setSettings replaces it.
    if (settings == null)
      settings = defaultSettings();
    return settings;
  }

  public Map getSettingsCopy() {
    // This is a shallow copy, so changes to it do not reach the stored map.
    return new HashMap(getSettings());
  }

  public boolean is(String key) {
    return BravelixBoolean.booleanValue(get(key));
  }

  public void set(String aKey, boolean aBoolean) {
    getSettings().put(aKey, BravelixBoolean.valueFromBoolean(aBoolean));
  }

  public void set(String key, Object value) {
    getSettings().put(key, value);
  }

  protected void setSettings(Map settings) {
    this.settings = settings;
  }

  protected Map settings;
}
