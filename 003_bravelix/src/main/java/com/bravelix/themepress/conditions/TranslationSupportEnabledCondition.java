/*
 * Shows the attached web item only when at least one supported language is configured, by asking
 * Translations whether its language list is non-empty.
 */
package com.bravelix.themepress.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.bravelix.themepress.model.Translations;

/**
 * Whether the translations are enabled (supported languages are specified)
 */
public class TranslationSupportEnabledCondition
  extends BaseConfluenceCondition
{
  protected boolean shouldDisplay(
    WebInterfaceContext webInterfaceContext)
  {
    return Translations.isTranslationEnabled();
  }

}
