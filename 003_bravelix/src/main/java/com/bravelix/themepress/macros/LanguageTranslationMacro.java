/*
 * Inline Confluence macro that turns its "language" parameter into a Locale through Translations
 * and renders a Velocity template with that locale available as "locale".
 */
package com.bravelix.themepress.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixBaseMacro;
import com.bravelix.themepress.model.Translations;

import java.util.Map;

public class LanguageTranslationMacro
  extends BravelixBaseMacro
{
  public static final String TEMPLATE_NAME =
    "theme-press/templates/macros/language-translation.vm";

  public synchronized String execute(
    Map parameters,
    String body,
    ConversionContext context)
    throws MacroExecutionException
  {
    super.execute(parameters, body, context);
    // A value like "de_AT" becomes Locale("de", "AT"), while a bare "de" gets an empty country.
    velocityContextAdd("locale", Translations.localeFromLanguage(stringValue("language")));
    return renderTemplate(TEMPLATE_NAME);
  }

  public Macro.OutputType getOutputType()
  {
    return Macro.OutputType.INLINE;
  }

}
