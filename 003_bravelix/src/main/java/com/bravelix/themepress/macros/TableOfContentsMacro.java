/*
 * Renders a table of contents for a macro that takes no body. It puts a title, defaulting to
 * "Contents", into the template context. When a page is present, it also adds the h1 to h6
 * elements found in that page's stored body, then renders the responsive TOC template.
 */
package com.bravelix.themepress.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.themepress.html.BravelixHTML;

import java.util.Map;

public class TableOfContentsMacro extends BravelixNoBodyMacro {

   public final static String TEMPLATE_NAME = 
        "theme-press/templates/macros/responsive-toc.vm";

   protected final static String TITLE_PARAM = "title";

   @Override
   public String execute (@SuppressWarnings("rawtypes") Map parameters, String body, 
      ConversionContext conversionContext) throws MacroExecutionException
   {
      super.execute(parameters, body, conversionContext);

      BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);
      // The title is read and written under the same key, so a missing title reaches the template
      // as "Contents".
      macroContext.velocityContextAdd(TITLE_PARAM, macroContext.stringValue(TITLE_PARAM, "Contents"));
      // The page's headings, in order; the template links each to the id the host gives it.
      if (macroContext.getPage() != null) {
         // This runs only when the context has a page; without one the headings key is never added
         // and the template sees only the title.
         macroContext.velocityContextAdd("headings",
            BravelixHTML.getElements(macroContext.getPage().getBodyAsString(), "h1, h2, h3, h4, h5, h6"));
      }
      return renderTemplate(TEMPLATE_NAME, macroContext);
   }

}
