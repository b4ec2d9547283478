/*
 * Inline macro that counts the pages below the current page and renders that count through a
 * Velocity template under the key descendantCount. The immediate-children-only parameter picks the
 * mode. When it is true, the macro counts the permitted direct children. Otherwise it counts every
 * descendant id the page manager returns.
 */
package com.bravelix.contentflow.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.contentflow.model.PageDescendantCount;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixString;

import java.util.Map;

public class PageDescendantCountMacro extends BravelixNoBodyMacro
	{
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/"
		+ "page-descendant-count.vm";

	/**
	 * Parameter name read through booleanValue. A true value limits the count to direct children.
	 */
	public static final String IMMEDIATE_CHILDREN_ONLY = "immediate-children-only";

	protected static final String DESCENDANT_COUNT = "descendantCount";

	@Override
	public String execute(Map parameters, String body, ConversionContext context)
			throws MacroExecutionException
		{
		super.execute(parameters, body, context);

		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, context);

		// PageDescendantCount gives 0 for a null page or for content that Confluence.isPage
		// rejects.
		int descendantCount = PageDescendantCount.descendantCount(macroContext.getPage(),
				macroContext.booleanValue(IMMEDIATE_CHILDREN_ONLY));
		macroContext.velocityContextAdd(DESCENDANT_COUNT, descendantCount);

		String result = renderTemplate(TEMPLATE_NAME, macroContext);
		return BravelixString.ensureOuterParagraph(result, false);
		}

	@Override
	public Macro.OutputType getOutputType()
		{
		return Macro.OutputType.INLINE;
		}

	}
