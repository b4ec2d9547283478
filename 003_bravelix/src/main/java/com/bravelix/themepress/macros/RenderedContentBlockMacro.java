package com.bravelix.themepress.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.themepress.toolkit.macros.BravelixColorHandlingMacro;

import java.util.Map;

/**
 * Renders a content block as inline output, with the template flagged as rendered from a layout.
 */
public class RenderedContentBlockMacro extends BravelixColorHandlingMacro {

    public static final String TEMPLATE_NAME =
            "theme-press/templates/macros/content-block.vm";

    /**
     * Handles execution of the Content Block macro.
     * <p>
     * The parameters "rendered" and "from-layout" are set to "true" for this rendering.
     * <p>
     * @param parameters
     * Map of macro parameters
     * @param body
     * Contains content inside the macro to be included on page <br>
     * @param conversionContext
     * Contains source and page to which content will be rendered, as well
     * as information on environment from which this is rendered
     *
     * @throws MacroExecutionException
     *
     * @return The rendered content block template
     */
    @Override
    public String execute (@SuppressWarnings("rawtypes") Map parameters, String body, ConversionContext conversionContext)
            throws MacroExecutionException
    {
      // The parent's execute runs before this macro builds its own context.
      super.execute(parameters, body, conversionContext);

      BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);

      // The template receives both flags as the string "true", not as booleans.
      macroContext.velocityContextAdd("from-layout", "true");
      macroContext.velocityContextAdd ("rendered", "true");
      
      // Resolve color palette references using the common method in the parent class
      convertColorPaletteReference("background-color", macroContext);
      // Each color parameter is resolved separately. A new color parameter needs its own line
      // here, or a palette reference in it reaches the template unresolved.
      convertColorPaletteReference("gradient-top-color", macroContext);
      convertColorPaletteReference("gradient-bottom-color", macroContext);
      convertColorPaletteReference("border-color", macroContext);
      
      return renderTemplate(TEMPLATE_NAME, macroContext);
   }   

   /**
    * Specifies that this macro returns inline content (as distinct from block-level content).
    * 
    * @return INLINE
    */
   @Override
   public Macro.OutputType getOutputType () {
       // Inline output lets the block sit inside surrounding content without being wrapped as a
       // separate block.
       return Macro.OutputType.INLINE;
   }
}
