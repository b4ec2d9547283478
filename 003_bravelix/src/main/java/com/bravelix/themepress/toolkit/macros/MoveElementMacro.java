/*
 * Shares the copy-element template and sets moveElement to "true" for it. A selector parameter is
 * required, and a generated id with the prefix "copy-element" is added.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class MoveElementMacro extends BravelixNoBodyMacro {

	public String execute(Map params, String body, ConversionContext ctx) throws MacroExecutionException {
		super.execute(params, body, ctx);
		BravelixMacroContext macroContext = new BravelixMacroContext(params, body, ctx);
		// Without a selector, the macro throws instead of rendering.
		if (!macroContext.hasStringValue("selector")) {
			throw new MacroExecutionException("Missing selector parameter");
		}
		macroContext.velocityContextAdd("uniqueId", localSafeId("copy-element"));
		macroContext.velocityContextAdd("moveElement", "true");
		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	public static final String TEMPLATE_NAME = "theme-press/templates/macros/copy-element.vm";

}
