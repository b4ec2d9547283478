/*
 * Renders a template that turns a section into a link to a page, URL or selector target. Each
 * render gets its own id, and the output is normalised around its outer paragraph before it is
 * returned.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixString;

import java.util.Map;

public class BlockLinkMacro extends BravelixNoBodyMacro {
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/block-link.vm";
	public static final String NAME = "block-link";

	public static final String PAGE_PARAM = "page";
	public static final String URL_PARAM = "url";
	public static final String SELECTOR_PARAM = "selector";

	@Override
	public String execute(Map parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);

		// Reads the page, url and selector parameters and resolves them into link values for the
		// template.
		macroContext.handleComplexLinkValues(PAGE_PARAM, URL_PARAM, SELECTOR_PARAM, true);
		// A fresh id for each call keeps several block links on one page from sharing an element
		// id.
		macroContext.velocityContextAdd("safeId", localSafeId("whole-section-link-"));

		String result = renderTemplate(TEMPLATE_NAME, macroContext);

		// The rendered markup is passed through the outer-paragraph helper with false before it is
		// returned inline.
		return BravelixString.ensureOuterParagraph(result, false);
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
