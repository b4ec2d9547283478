/*
 * Renders the same content-block template as ContentBlockMacro, but always sets asynchronous-load
 * to the string true and asks for the body in storage format. It converts the same four color
 * parameters. It adds no rich-links lists and no isRemote flag to its context.
 */
package com.bravelix.themepress.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.themepress.toolkit.macros.BravelixColorHandlingMacro;

import java.util.Map;

@SuppressWarnings("rawtypes")
public class DeferredLoadingContentBlockMacro extends BravelixColorHandlingMacro {
	/**
	 * This path is shared with ContentBlockMacro, so a change to that template affects both
	 * macros.
	 */
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/content-block.vm";

	// macro params
	public static final String ASYNCHRONOUS_LOAD = "asynchronous-load";

	/**
	 * The RequiresFormat annotation asks Confluence to pass the body in storage format instead of
	 * rendered view format.
	 */
	@Override
	public @RequiresFormat(Format.Storage) String execute(Map parameters, String body,
		ConversionContext conversionContext)
			throws MacroExecutionException
	{
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);

		// The string true is stored whatever value the user gave for this parameter.
		macroContext.velocityContextAdd(ASYNCHRONOUS_LOAD, "true");

		convertColorPaletteReference("background-color", macroContext);
		convertColorPaletteReference("gradient-top-color", macroContext);
		convertColorPaletteReference("gradient-bottom-color", macroContext);
		convertColorPaletteReference("border-color", macroContext);

		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	public Macro.OutputType getOutputType()
	{
		return Macro.OutputType.INLINE;
	}
}
