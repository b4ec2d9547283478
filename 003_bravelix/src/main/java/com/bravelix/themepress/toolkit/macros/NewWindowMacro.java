/*
 * Renders the macro body through the target-new template after stripping an outer paragraph from
 * that body.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixBaseMacro;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.util.BravelixString;

import java.util.Map;

/**
 *
 * Macro to generate an anchor tag with target="_blank" attribute.
 *
 */
public class NewWindowMacro extends BravelixBaseMacro {


	public String execute(Map parameters, String body, ConversionContext ctx)
			throws MacroExecutionException {
		// The body is rewritten before super.execute and before the context is built, so both of
		// them receive the stripped version.
		body = BravelixString.removeOuterParagraph(body);
		super.execute(parameters, body, ctx);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters,
				body, ctx);
		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
	
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/target-new.vm";

}
