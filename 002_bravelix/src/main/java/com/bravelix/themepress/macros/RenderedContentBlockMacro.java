/*
 * Renders the shared content block template for blocks taken from a layout. It marks the context
 * as from-layout and rendered, then converts the four colour parameters and emits the result
 * inline.
 */
package com.bravelix.themepress.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.themepress.toolkit.macros.BravelixColorHandlingMacro;

import java.util.Map;

public class RenderedContentBlockMacro extends BravelixColorHandlingMacro {
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/content-block.vm";

	@Override
	public synchronized String execute(Map parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {

		super.execute(parameters, body, conversionContext);

		// The two flags are added after the base call so the template sees this block as layout
		// content that has already been rendered.
		velocityContextAdd("from-layout", "true");
		velocityContextAdd("rendered", "true");

		convertColorPaletteReference("background-color");
		convertColorPaletteReference("gradient-top-color");
		convertColorPaletteReference("gradient-bottom-color");
		convertColorPaletteReference("border-color");

		return renderTemplate(TEMPLATE_NAME);
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

}
