/*
 * Confluence macro without a body that requires selector and link-text parameters, then renders
 * the click-element Velocity template with the link text and a generated id.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.themepress.util.ThemePress;

import java.util.Map;

public class ClickElementMacro extends BravelixNoBodyMacro {
  public static final String TEMPLATE_NAME = "bravelix/templates/macros/click-element.vm";

  @Override
  public synchronized String execute(
      Map parameters, String body, ConversionContext conversionContext)
      throws MacroExecutionException {
    // Runs before the checks below, which look up parameter values through the inherited helpers.
    super.execute(parameters, body, conversionContext);

    if (!hasStringValue("selector")) {
      throw new MacroExecutionException("Missing selector parameter");
    }
    if (!hasStringValue("link-text")) {
      throw new MacroExecutionException("Missing link text parameter");
    }

    velocityContextAdd("link-text", stringValue("link-text"));
    // safeId derives the template's uniqueId from the click-element prefix.
    velocityContextAdd("uniqueId", ThemePress.safeId("click-element"));
    return this.renderTemplate(TEMPLATE_NAME);
  }
}
