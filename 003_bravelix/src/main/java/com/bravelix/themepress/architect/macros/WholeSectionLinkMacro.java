/*
 * Renders an inline link to the page named by the page parameter. A Velocity template is fed the
 * page's URL and a generated id, and its output is passed through
 * BravelixString.ensureOuterParagraph before it is returned.
 */
package com.bravelix.themepress.architect.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.util.ThemePress;

import java.util.Map;

/**
 * A macro for creating a "whole section" link around all of the text and
 * graphics in a section.
 */
public class WholeSectionLinkMacro extends BravelixNoBodyMacro {

	public static final String TEMPLATE_NAME = "bravelix-architect/templates/whole-section-link.vm";
	public static final String PAGE_PARAM = "page";

	@Override
	synchronized public String execute(Map parameters, String body,
			ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);

		// A page that cannot be resolved fails the macro, and the message carries the raw
		// parameter value.
		AbstractPage linkedPage = pageFromValue(PAGE_PARAM, null);
		if (linkedPage == null) {
			throw new MacroExecutionException(
					"Unable to locate specified page: '"
							+ stringValue(PAGE_PARAM) + "'");
		}

		velocityContextAdd("url", Confluence.getPageURL(linkedPage, true));
		// The template gets an id built by ThemePress.safeId from a fixed prefix.
		velocityContextAdd("safeId",
				ThemePress.safeId("whole-section-link-"));
		String result = renderTemplate(TEMPLATE_NAME);
		return BravelixString.ensureOuterParagraph(result, false);
	}

	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
