/*
 * Hides its body by rendering nothing, so authors can leave notes in page source that never appear
 * in output.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixBaseMacro;

import java.util.Map;

public class CommentMacro extends BravelixBaseMacro {
	@SuppressWarnings("unchecked")
	@Override
	public String execute(@SuppressWarnings("rawtypes") Map parameters, String body,
			ConversionContext conversionContext) throws MacroExecutionException {
		// Returns an empty string for any parameters and body, and never calls the base execute,
		// unlike the other macros.
		return "";
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
