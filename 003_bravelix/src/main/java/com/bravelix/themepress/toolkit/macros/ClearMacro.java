/*
 * Renders a fixed clear template after the shared base-class processing, with no parameters of its
 * own added to the context. Parameters, body and conversion context still reach the template
 * through the macro context.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class ClearMacro extends BravelixNoBodyMacro {
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/clear.vm";

	@SuppressWarnings("unchecked")
	@Override
	public String execute(@SuppressWarnings("rawtypes") Map parameters, String body,
			ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);
		return renderTemplate(TEMPLATE_NAME, macroContext);
	}
}
