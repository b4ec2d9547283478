package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

/**
 * Adds a button that expands the page wrapper to the width of the browser
 * window, for content that needs a little extra width.
 */
public class WideScreenMacro extends BravelixNoBodyMacro {
	public static final String TEMPLATE_NAME = "zen/templates/expand.vm";

	@SuppressWarnings("unchecked")
	@Override
	public synchronized String execute(Map parameters, String body,
			ConversionContext context) throws MacroExecutionException {
		// Only the base class setup and the fixed template are involved; no parameters are read
		// here.
		super.execute(parameters, body, context);
		return renderTemplate(TEMPLATE_NAME);
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.INLINE;
	}
}
