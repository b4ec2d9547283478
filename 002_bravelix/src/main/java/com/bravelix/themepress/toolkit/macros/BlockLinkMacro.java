/*
 * Renders a block-link template whose target comes from the page, url and selector parameters,
 * plus a generated id with the whole-section-link- prefix. The rendered markup passes through
 * ensureOuterParagraph before it is returned as inline output. Parameters go through super.execute
 * first, because handleComplexLinkValues and the template read them.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixString;
import com.bravelix.core.util.SafeId;

import java.util.Map;

public class BlockLinkMacro extends BravelixNoBodyMacro {

	public static final String TEMPLATE_NAME =
		"theme-press/templates/macros/block-link.vm";
	public static final String PAGE_PARAM = "page";
	public static final String URL_PARAM = "url";
	public static final String SELECTOR_PARAM = "selector";

	@Override
	public synchronized String execute(Map parameters, String body,
		ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		handleComplexLinkValues(PAGE_PARAM, URL_PARAM, SELECTOR_PARAM, true);
		velocityContextAdd("safeId", SafeId.safeId("whole-section-link-"));
		String result = renderTemplate(TEMPLATE_NAME);
		// The template output is post-processed rather than returned directly; the false argument
		// is passed as given.
		return BravelixString.ensureOuterParagraph(result, false);
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

}
