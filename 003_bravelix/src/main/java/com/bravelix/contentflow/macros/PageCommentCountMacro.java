/*
 * Inline macro that looks up how many comments the current page has and renders that number
 * through a Velocity template. The number goes into the Velocity context under the key
 * commentCount. The rendered text then passes through ensureOuterParagraph before it is returned.
 */
package com.bravelix.contentflow.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.contentflow.model.PageCommentCount;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixString;

import java.util.Map;

public class PageCommentCountMacro extends BravelixNoBodyMacro
	{
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/"
		+ "page-comment-count.vm";

	protected static final String COMMENT_COUNT = "commentCount";

	@Override
	public String execute(Map parameters, String body, ConversionContext context)
			throws MacroExecutionException
		{
		super.execute(parameters, body, context);

		// Built after the parent's execute call, this context supplies the current page and
		// collects the values the template can read.
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, context);
		// PageCommentCount gives 0 for a null page, so the template always receives a number.
		macroContext.velocityContextAdd(
				COMMENT_COUNT,
				PageCommentCount.commentCount(macroContext.getPage()));

		String result = renderTemplate(TEMPLATE_NAME, macroContext);
		return BravelixString.ensureOuterParagraph(result, false);
		}

	@Override
	public Macro.OutputType getOutputType()
		{
		return Macro.OutputType.INLINE;
		}

	}
