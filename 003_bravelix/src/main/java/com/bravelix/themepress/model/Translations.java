/*
 * Keeps the list of supported locales and picks the locale to use for a user. getLanguages reads
 * the properties file once and caches the result in a static field. Both the enablement check and
 * the default-language lookup rely on that cached list. A user's choice comes from a cookie;
 * without one, the first supported locale, or else the JVM default, applies.
 */
package com.bravelix.themepress.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;

import java.io.File;
import java.util.Locale;
import java.util.Map;

/**
 * Supported languages are read from the comma separated "languages" entry
 * of the language.properties file; the user's choice is kept in a cookie.
 */
public class Translations
{
  protected static final String LANGUAGE_PROPERTIES_FILE = "language.properties";

  protected static final String SUPPORTED_LANGUAGES_KEY = "languages";

  /**
   * Null until the first getLanguages call and never reset afterwards, so later edits to the file
   * do not reach this class.
   */
  protected static BravelixList<Locale> languages;

  public static BravelixList<Locale> getLanguages()
  {
    if (languages == null)
    {
      languages = new BravelixList<Locale>();
      String supportedLanguagesProperty =
        (String) getLanguageProperties().get(Translations.SUPPORTED_LANGUAGES_KEY);
      if (!BravelixString.isSet(supportedLanguagesProperty))
      {
        // With no "languages" entry the empty list stays cached, so translation counts as disabled
        // and the file is not read again.
        return languages;
      }
      // The JVM default locale goes first, so getDefaultLanguage returns it whenever any language
      // is configured, and it is listed even when the file omits it.
      languages.add(Locale.getDefault());
      for (String language : BravelixString.splitCommaSeparated(supportedLanguagesProperty))
      {
        languages.ensureContains(localeFromLanguage(language));
      }
    }
    return languages;
  }

  public static Locale languageForUser()
  {
    return languageForUser((Space) null);
  }

  public static Locale languageForUser(
    AbstractPage page)
  {
    return languageForUser(Confluence.getSpaceKey(page));
  }

  public static Locale languageForUser(
    Space space)
  {
    return languageForUser(space == null ? null : space.getKey());
  }

  public static Locale languageForUser(
    String spaceKey)
  {
    // A set cookie overrides the default, and its value is parsed the same way as entries in the
    // properties file.
    String language = Confluence.getCookieValue("com.bravelix.language.choice");
    return BravelixString.isSet(language)
      ? localeFromLanguage(language)
      : getDefaultLanguage(spaceKey);
  }

  protected static Map getLanguageProperties()
  {
    return BravelixFile.readProperties(getLanguagePropertiesFile());
  }

  protected static File getLanguagePropertiesFile()
  {
    return BravelixFile.getBravelixFile(LANGUAGE_PROPERTIES_FILE);
  }

  public static Locale getDefaultLanguage()
  {
    return getDefaultLanguage((Space) null);
  }

  public static Locale getDefaultLanguage(
    Space space)
  {
    return getDefaultLanguage(space == null ? null : space.getKey());
  }

  public static Locale getDefaultLanguage(
    String spaceKey)
  {
    return isTranslationEnabled() && !getLanguages().isEmpty()
      ? getLanguages().first()
      : Locale.getDefault();
  }

  public static boolean isTranslationEnabled()
  {
    return !getLanguages().isEmpty();
  }

  public static Locale localeFromLanguage(
    String language)
  {
    // Splits on underscore: "pt_BR" gives language "pt" and country "BR", "pt" gives an empty
    // country, and any part after the second is dropped.
    BravelixList<String> bits =
      new BravelixList<String>(BravelixString.split(language, "_"));
    return new Locale(bits.first(), bits.size() > 1 ? bits.get(1) : "");
  }

}
