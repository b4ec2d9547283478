/*
 * Renders the rich link carousel macro. After the base macro's execute runs, the body is passed
 * through RichLinks.convertLinksInHTML and stored as richLinksHTML in the template context. The
 * carousel Velocity template is then rendered with that context.
 */
package com.bravelix.themepress.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixBaseMacro;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.themepress.html.RichLinks;

import java.util.Map;

public class RichLinkCarouselMacro extends BravelixBaseMacro {
   
    public static final String TEMPLATE_NAME = 
            "theme-press/templates/macros/rich-link-carousel.vm";
    
   @Override
   public String execute (@SuppressWarnings("rawtypes") Map parameters, String body, ConversionContext conversionContext)
           throws MacroExecutionException
   {
      super.execute(parameters, body, conversionContext);

      BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);
      // The template receives the converted body, not the raw one, and the second argument is true
      // on every call.
      macroContext.velocityContextAdd("richLinksHTML", RichLinks.convertLinksInHTML(body, true));
      return renderTemplate(TEMPLATE_NAME, macroContext);
   }   
}
