/*
 * Renders the content-grid-layout template from the macro's parameters and body without adding any
 * values of its own. The body is declared as plain text that is not rendered, so the template
 * works with the body text as the macro received it.
 */
package com.bravelix.themepress.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.renderer.v2.RenderMode;
import com.bravelix.core.macros.BravelixBaseMacro;
import com.bravelix.core.macros.BravelixMacroContext;

import java.util.Map;

@SuppressWarnings("rawtypes")
public class ContentGridLayoutMacro extends BravelixBaseMacro {
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/content-grid-layout.vm";

	@Override
	public String execute(Map parameters, String body, ConversionContext conversionContext)
		throws MacroExecutionException
	{
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);
		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	/**
	 * NO_RENDER stops the body from being rendered before execute gets it.
	 */
	public RenderMode getBodyRenderMode()
	{
		return RenderMode.NO_RENDER;
	}

	public Macro.BodyType getBodyType()
	{
		return Macro.BodyType.PLAIN_TEXT;
	}
}
