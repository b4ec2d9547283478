/*
 * Puts the CSS class given in the parameter keyed "0" into the template context and renders the
 * add-class template.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixString;

import java.util.Map;

public class AddClassMacro extends BravelixNoBodyMacro {

	public static final String TEMPLATE_NAME =
		"theme-press/templates/macros/add-class.vm";

	@Override
	public synchronized String execute(Map parameters, String body,
		ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		String bodyClass = stringValue("0");
		// An unset class leaves cssClass out of the context altogether, so the template renders
		// without a class value.
		if (BravelixString.isSet(bodyClass)) {
			velocityContextAdd("cssClass", bodyClass);
		}
		return renderTemplate(TEMPLATE_NAME);
	}

}
