/*
 * Returns an empty string when isCurrentUserInUsers holds for the current user, and otherwise
 * renders the restrict-section Velocity template as inline output.
 */
package com.bravelix.themepress.architect.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class RestrictSectionMacro extends BravelixNoBodyMacro {

	public static final String TEMPLATE_NAME = "bravelix-architect/templates/restrict-section.vm";

	public RestrictSectionMacro() {
	}

	@Override
	synchronized public String execute(Map parameters, String body,
			ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		// Matching users get no markup at all, not even the template.
		if (isCurrentUserInUsers())
			return "";
		return renderTemplate(TEMPLATE_NAME);

	}

	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
