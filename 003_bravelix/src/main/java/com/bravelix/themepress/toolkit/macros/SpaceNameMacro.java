/*
 * Renders the name of a space inline through a Velocity template. The space comes from the "key"
 * parameter, or from the macro context when no key is given. A key that names no existing space
 * raises MacroExecutionException before anything is rendered. All output comes from the template,
 * which gets the Space object rather than a string.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.spaces.Space;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class SpaceNameMacro extends BravelixNoBodyMacro {

	/**
	 * Classpath location of the Velocity template that execute renders.
	 */
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/space-name.vm";

	@Override
	public String execute(Map parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);

		// The existence check has to come first, so an unknown key fails with a readable message
		// naming that key.
		if (macroContext.hasStringValue("key") && !Confluence.isSpace(macroContext.stringValue("key"))) {
			throw new MacroExecutionException("Specified space key '" + macroContext.stringValue("key") + "' does not exist.");
		}

		Space space = macroContext.hasStringValue("key") ? macroContext.spaceFromValue("key") : macroContext.getSpace();
		// The whole Space object is passed under "space", so the template picks which of its
		// properties to print.
		macroContext.velocityContextAdd("space", space);

		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	public boolean isInline() {
		return true;
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
