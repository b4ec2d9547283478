/*
 * Renders a template that copies the page element matched by a required selector parameter, with a
 * unique id for each render.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class CopyElementMacro extends BravelixNoBodyMacro {
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/copy-element.vm";

	@Override
	public String execute(@SuppressWarnings("rawtypes") Map parameters, String body,
			ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);

		// A missing or empty selector fails before rendering, so the template can rely on it being
		// set.
		if (!macroContext.hasStringValue("selector")) {
			throw new MacroExecutionException("Missing selector parameter");
		}

		// Each render gets a fresh id, so several copies on one page stay distinct.
		macroContext.velocityContextAdd("uniqueId", this.localSafeId("copy-element"));
		return renderTemplate(TEMPLATE_NAME, macroContext);
	}
}
