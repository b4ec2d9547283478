/*
 * Passes the macro's unnamed parameter to a template as a CSS class name and renders it, rendering
 * with no class when the parameter is absent.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixString;

import java.util.Map;

public class AddClassMacro extends BravelixNoBodyMacro {
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/add-class.vm";

	@Override
	public String execute(@SuppressWarnings("rawtypes") Map parameters, String body,
			ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);

		// Get the class from the default (unnamed) parameter of the macro
		String bodyClass = macroContext.stringValue("0");
		// When the parameter is empty or missing, cssClass is never set, so the template must cope
		// with its absence.
		if (BravelixString.isSet(bodyClass))
			macroContext.velocityContextAdd("cssClass", bodyClass);

		return this.renderTemplate(TEMPLATE_NAME, macroContext);
	}
}
