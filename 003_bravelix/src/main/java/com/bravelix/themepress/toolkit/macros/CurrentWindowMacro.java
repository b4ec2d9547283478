/*
 * Renders the target-current Velocity template as inline output. It passes the macro parameters,
 * body and conversion context through a BravelixMacroContext and adds no values of its own.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixBaseMacro;
import com.bravelix.core.macros.BravelixMacroContext;

import java.util.Map;

public class CurrentWindowMacro extends BravelixBaseMacro {

	static public final String TEMPLATE_NAME = "theme-press/templates/macros/target-current.vm";

	public String execute(Map parameters, String body,
			ConversionContext conversionContext) throws MacroExecutionException {
		// The superclass execute runs first and its return value is discarded, so only the
		// rendered template is returned.
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext context = new BravelixMacroContext(parameters, body,
				conversionContext);
		return renderTemplate(TEMPLATE_NAME, context);
	}

	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

}
