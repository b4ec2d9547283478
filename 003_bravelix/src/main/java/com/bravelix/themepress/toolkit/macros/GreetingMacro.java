/*
 * Inline macro that adds the result of Confluence.getUser to the Velocity context as "user" and
 * renders the greeting template.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class GreetingMacro extends BravelixNoBodyMacro {
	public static final String TEMPLATE_NAME = "zen/templates/greeting.vm";

	@Override
	public synchronized String execute(Map parameters, String body,
			ConversionContext conversionContext) throws MacroExecutionException {
		// The superclass call comes before the user is added, so the context belongs to this call.
		super.execute(parameters, body, conversionContext);
		velocityContextAdd("user", Confluence.getUser());
		return renderTemplate(TEMPLATE_NAME);
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
