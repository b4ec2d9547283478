/*
 * Inline macro that asks the host's page view manager for the current page's view count. It
 * renders that count through a Velocity template under the key viewCount. The output then passes
 * through ensureOuterParagraph, as in the sibling count macros.
 */
package com.bravelix.contentflow.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.contentflow.model.PageViewCount;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixString;

import java.util.Map;

public class PageViewCountMacro extends BravelixNoBodyMacro
	{
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/"
		+ "page-view-count.vm";

	/**
	 * The template reads the count by this key, so it must match the name used in
	 * page-view-count.vm.
	 */
	protected static final String VIEW_COUNT = "viewCount";

	@Override
	public String execute(Map parameters, String body, ConversionContext context)
			throws MacroExecutionException
		{
		super.execute(parameters, body, context);

		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, context);
		// PageViewCount gives 0 for a null page, so the template always has a value.
		macroContext.velocityContextAdd(VIEW_COUNT,
				PageViewCount.viewCount(macroContext.getPage()));

		String result = renderTemplate(TEMPLATE_NAME, macroContext);
		return BravelixString.ensureOuterParagraph(result, false);
		}

	@Override
	public Macro.OutputType getOutputType()
		{
		return Macro.OutputType.INLINE;
		}

	}
