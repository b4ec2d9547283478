/*
 * Renders the page-title template as inline output, adding no context values of its own. It
 * declares itself inline in all three ways the macro APIs ask: body render mode, isInline and
 * output type.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.renderer.v2.RenderMode;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class PageTitleMacro extends BravelixNoBodyMacro {
    public static final String TEMPLATE_NAME = "theme-press/templates/macros/page-title.vm";

    @Override
    public synchronized String execute(
        @SuppressWarnings("rawtypes") Map parameters,
        String body,
        ConversionContext conversionContext) 
        throws MacroExecutionException {
        
        super.execute(parameters, body, conversionContext);
        return renderTemplate(TEMPLATE_NAME);
    }
    
    /**
     * The three inline overrides belong together; if one is changed to block, the old and new
     * macro APIs would disagree on how to lay out the title.
     */
    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.INLINE;
    }

    @Override
    public boolean isInline() {
        return true;
    }

    @Override
    public OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }

}
