/*
 * Renders the content-source-tag template straight from the macro's parameters and adds no values
 * of its own. It extends the no-body base class and reports its output as inline.
 */
package com.bravelix.themepress.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

@SuppressWarnings("rawtypes")
public class ContentSourceTagMacro extends BravelixNoBodyMacro {
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/content-source-tag.vm";

	@Override
	public String execute(Map parameters, String body, ConversionContext conversionContext)
		throws MacroExecutionException
	{
		super.execute(parameters, body, conversionContext);
		// The template reads its values from this context, which is built from the incoming
		// parameters alone.
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);

		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	public Macro.OutputType getOutputType()
	{
		return Macro.OutputType.INLINE;
	}
}
