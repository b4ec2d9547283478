/*
 * Renders the content-block Velocity template. Before that, it adds two rich-links lists, an
 * isRemote flag and converted color parameters to the macro's Velocity context. Every value is
 * added to the same context that renderTemplate reads at the end, so all additions must come
 * before that call.
 */
package com.bravelix.themepress.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.themepress.toolkit.macros.BravelixColorHandlingMacro;

import java.util.Map;

@SuppressWarnings("rawtypes")
public class ContentBlockMacro extends BravelixColorHandlingMacro {
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/content-block.vm";

	// macro params
	public static final String ASYNCHRONOUS_LOAD = "asynchronous-load";
	public static final String RICH_LINKS_SHOW_ONLY_LABELS = "rich-links-show-only-labels";
	public static final String RICH_LINKS_SHOW_FILTER_GROUPS = "rich-links-show-filter-groups";

	@Override
	public String execute(Map parameters, String body, ConversionContext conversionContext)
		throws MacroExecutionException
	{
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);

		// The parameter is read as a comma-separated list and stored under its own name, so the
		// template gets a list rather than the raw text.
		macroContext.velocityContextAdd(RICH_LINKS_SHOW_ONLY_LABELS,
			macroContext.commaSeparatedListValue(RICH_LINKS_SHOW_ONLY_LABELS));

		macroContext.velocityContextAdd(RICH_LINKS_SHOW_FILTER_GROUPS,
			macroContext.commaSeparatedListValue(RICH_LINKS_SHOW_FILTER_GROUPS));

		// The template gets isRemote as the result of Confluence.isRemotePageView for the current
		// request.
		macroContext.velocityContextAdd("isRemote", Confluence.isRemotePageView());

		// Only the four color parameters named here go through the palette conversion; a new color
		// parameter in the template needs its own call.
		convertColorPaletteReference("background-color", macroContext);
		convertColorPaletteReference("gradient-top-color", macroContext);
		convertColorPaletteReference("gradient-bottom-color", macroContext);
		convertColorPaletteReference("border-color", macroContext);

		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	/**
	 * Reports inline output to Confluence's macro framework.
	 */
	public Macro.OutputType getOutputType()
	{
		return Macro.OutputType.INLINE;
	}
}
