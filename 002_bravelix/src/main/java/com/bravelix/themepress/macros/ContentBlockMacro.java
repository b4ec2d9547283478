/*
 * Renders the content block template after turning each of its four colour parameters from a
 * palette reference into a colour value, and emits the result inline.
 */
package com.bravelix.themepress.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.themepress.toolkit.macros.BravelixColorHandlingMacro;

import java.util.Map;

public class ContentBlockMacro extends BravelixColorHandlingMacro {
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/content-block.vm";
	public static final String ASYNCHRONOUS_LOAD = "asynchronous-load";

	@Override
	public synchronized String execute(Map parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		// Runs before the colour conversions and the rendering, so those later steps work on the
		// parameters and context of this call rather than an earlier one.
		super.execute(parameters, body, conversionContext);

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
