/*
 * Inline macro that renders the add-comment-link Velocity template, passing as linkText the macro
 * parameter keyed "0" or "Add Comment" when that parameter is missing.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

/**
 * Displays an "Add Comment" link.
 */
public class AddCommentLinkMacro extends BravelixNoBodyMacro {

	public static final String TEMPLATE_NAME = "zen/templates/add-comment-link.vm";

	@Override
	public synchronized String execute(Map parameters, String body,
			ConversionContext conversionContext) throws MacroExecutionException {
		// The superclass call runs first so that stringValue below reads the parameters of this
		// call.
		super.execute(parameters, body, conversionContext);

		velocityContextAdd("linkText", stringValue("0", "Add Comment"));
		return renderTemplate(TEMPLATE_NAME);
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
