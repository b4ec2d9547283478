/*
 * Renders a Confluence space's description as inline text. The space is the one named by the "key"
 * parameter, or the macro context's own space when no key is given. The stored body is returned
 * with HTML special characters escaped. The "&" is replaced before "<" and ">", so the entities
 * those two produce are not escaped again: "<b>" becomes "&lt;b&gt;", not "&amp;lt;b&amp;gt;".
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

public class SpaceDescriptionMacro extends BravelixNoBodyMacro {

	@Override
	public String execute(Map parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);

		// An unknown key stops the macro with a message naming the key, before spaceFromValue is
		// asked for it.
		if (macroContext.hasStringValue("key") && !Confluence.isSpace(macroContext.stringValue("key"))) {
			throw new MacroExecutionException("Specified space key '" + macroContext.stringValue("key") + "' does not exist.");
		}

		// An empty or unset key falls back to the space the macro is rendered in.
		Space space = macroContext.hasStringValue("key") ? macroContext.spaceFromValue("key") : macroContext.getSpace();
		// Returns the stored description body as text (its markup characters escaped), with no template around it.
		return space.getDescription().getBodyAsString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Declared inline to match the INLINE output type below.
	 */
	public boolean isInline() {
		return true;
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
