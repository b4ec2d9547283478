/*
 * Renders a section of the page that can be hidden or shown. The id parameter is required. The
 * body loses its outer paragraph before the base class receives it, the output is inline, and the
 * body is rendered in compatibility mode.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.renderer.v2.RenderMode;
import com.bravelix.core.macros.BravelixBaseMacro;
import com.bravelix.core.util.BravelixString;

import java.util.Map;

/**
 * Renders a section of the page that can be hidden or shown. The id parameter
 * is required.
 */
public class RevealMacro extends BravelixBaseMacro {
	public static final String TEMPLATE_NAME = "zen/templates/reveal.vm";

	@Override
	@SuppressWarnings("unchecked")
	public synchronized String execute(Map params, String body, ConversionContext context)
			throws MacroExecutionException {
		// Stripping happens before super.execute, so the base class works with the trimmed body
		// rather than the original.
		body = BravelixString.removeOuterParagraph(body);
		super.execute(params, body, context);
		// Rendering stops with an error when the id parameter is absent.
		if (!hasStringValue("id")) {
			throw new MacroExecutionException("Missing parameter: id");
		}
		return renderTemplate(TEMPLATE_NAME);
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.INLINE;
	}

	@Override
	public RenderMode getBodyRenderMode() {
		return RenderMode.COMPATIBILITY_MODE;
	}
}
