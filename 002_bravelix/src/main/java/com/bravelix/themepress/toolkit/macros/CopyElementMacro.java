/*
 * Requires a selector parameter and renders the copy-element template with a generated id prefixed
 * copy-element.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.SafeId;

import java.util.Map;

public class CopyElementMacro extends BravelixNoBodyMacro {

	public static final String TEMPLATE_NAME =
		"theme-press/templates/macros/copy-element.vm";

	@Override
	public synchronized String execute(Map parameters, String body,
		ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		// Without a selector, rendering stops with MacroExecutionException before any id is
		// generated or the template is rendered.
		if (!hasStringValue("selector")) {
			throw new MacroExecutionException("Missing selector parameter");
		}
		velocityContextAdd("uniqueId", SafeId.safeId("copy-element"));
		return renderTemplate(TEMPLATE_NAME);
	}

}
