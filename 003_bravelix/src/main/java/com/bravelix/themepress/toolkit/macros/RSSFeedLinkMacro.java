/*
 * Renders an RSS feed link entirely through its template. The only Java step is the base execute
 * call, which runs before rendering as it does in the other macros.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixBaseMacro;

import java.util.Map;

/**
 * This macro creates a link to an RSS feed.
 */
public class RSSFeedLinkMacro extends BravelixBaseMacro {
	public static final String TEMPLATE_NAME = "zen/templates/rss-feed-link.vm";

	@Override
	@SuppressWarnings("unchecked")
	public synchronized String execute(Map params, String bodyContent, ConversionContext context)
			throws MacroExecutionException {
		super.execute(params, bodyContent, context);

		return renderTemplate(TEMPLATE_NAME);
	}
}
