/*
 * Renders the content layer template after converting eight colour parameters from palette
 * references. Four apply to the layer itself and four, with the container prefix, to its
 * container. The output is inline.
 */
package com.bravelix.themepress.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.themepress.toolkit.macros.BravelixColorHandlingMacro;

import java.util.Map;

public class ContentLayerMacro extends BravelixColorHandlingMacro {
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/content-layer.vm";

	@Override
	public synchronized String execute(Map parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);

		convertColorPaletteReference("background-color");
		convertColorPaletteReference("gradient-top-color");
		convertColorPaletteReference("gradient-bottom-color");
		convertColorPaletteReference("border-color");

		// The container colours are converted separately from the layer's own, so the two can
		// differ.
		convertColorPaletteReference("container-background-color");
		convertColorPaletteReference("container-gradient-top-color");
		convertColorPaletteReference("container-gradient-bottom-color");
		convertColorPaletteReference("container-border-color");

		return renderTemplate(TEMPLATE_NAME);
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

}
