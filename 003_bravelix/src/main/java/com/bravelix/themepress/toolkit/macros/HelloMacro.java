/*
 * Renders the hello Velocity template inline, with the current Confluence user placed in the
 * template context alongside the macro's parameters and body.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class HelloMacro extends BravelixNoBodyMacro {

	static public final String TEMPLATE_NAME = "theme-press/templates/macros/hello.vm";

	public String execute(Map params, String body, ConversionContext context)
			throws MacroExecutionException {
		super.execute(params, body, context);
		BravelixMacroContext macroContext = new BravelixMacroContext(params, body,
				context);
		// The value is stored under the key "user", so the template must use that name. It is
		// fetched anew on each execution rather than kept in a field.
		macroContext.velocityContextAdd("user", Confluence.getConfluenceUser());
		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

}
