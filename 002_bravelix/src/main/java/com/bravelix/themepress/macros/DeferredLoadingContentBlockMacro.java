/*
 * Renders the same template as the ordinary content block, with the same four colour conversions,
 * but marks the context with asynchronous-load set to true so the template can defer loading the
 * block's content.
 */
package com.bravelix.themepress.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.themepress.toolkit.macros.BravelixColorHandlingMacro;

import java.util.Map;

public class DeferredLoadingContentBlockMacro extends BravelixColorHandlingMacro {
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/content-block.vm";
	public static final String ASYNCHRONOUS_LOAD = "asynchronous-load";

	@Override
	@RequiresFormat(Format.Storage)
	public synchronized String execute(Map parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);

		// This flag alone separates this macro's output from that of the plain content block,
		// which shares the template.
		velocityContextAdd(ASYNCHRONOUS_LOAD, "true");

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
