/*
 * Renders a greeting template inline, with the current Confluence user placed in the Velocity
 * context under user.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class HelloMacro extends BravelixNoBodyMacro {

	public static final String TEMPLATE_NAME = "theme-press/templates/macros/hello.vm";

	public HelloMacro() {
		super();
	}

	@Override
	public synchronized String execute(@SuppressWarnings("rawtypes") Map parameters,
			String bodyText, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, bodyText, conversionContext);
		// Added after the base call and before rendering, so the template can read it as $user; it
		// is fetched again on each execution.
		velocityContextAdd("user", Confluence.getConfluenceUser());
		return renderTemplate(TEMPLATE_NAME);
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
