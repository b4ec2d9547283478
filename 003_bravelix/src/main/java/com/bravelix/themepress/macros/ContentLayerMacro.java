/*
 * Renders the content-layer template after sending eight color parameters through the palette
 * conversion. Four are the layer's own colors and four are the same names with a container-
 * prefix. Each conversion writes into the macro context that renderTemplate then reads, so every
 * conversion must run before the template is rendered.
 */
package com.bravelix.themepress.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.themepress.toolkit.macros.BravelixColorHandlingMacro;

import java.util.Map;

@SuppressWarnings("rawtypes")
public class ContentLayerMacro extends BravelixColorHandlingMacro {
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/content-layer.vm";

	@Override
	public String execute(Map parameters, String body, ConversionContext conversionContext)
		throws MacroExecutionException
	{
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);

		convertColorPaletteReference("background-color", macroContext);
		convertColorPaletteReference("gradient-top-color", macroContext);
		convertColorPaletteReference("gradient-bottom-color", macroContext);
		convertColorPaletteReference("border-color", macroContext);

		// The container- parameters are converted separately from the unprefixed ones, so a color
		// added to only one group will not be converted in the other.
		convertColorPaletteReference("container-background-color", macroContext);
		convertColorPaletteReference("container-gradient-top-color", macroContext);
		convertColorPaletteReference("container-gradient-bottom-color", macroContext);
		convertColorPaletteReference("container-border-color", macroContext);

		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	/**
	 * Reports inline output to Confluence's macro framework.
	 */
	public Macro.OutputType getOutputType()
	{
		return Macro.OutputType.INLINE;
	}
}
