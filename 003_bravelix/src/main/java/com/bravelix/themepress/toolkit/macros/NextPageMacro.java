/*
 * Renders a link to the page that follows the current one in its page tree, using the shared
 * page-link template. The base execute call runs first, and then the next page and the CSS class
 * are added to the template context.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixString;
import com.bravelix.themepress.util.ThemePress;

import java.util.Map;

/**
 * Adds a link to next page of a page tree.
 */
public class NextPageMacro extends BravelixNoBodyMacro {
	public static final String TEMPLATE_NAME = "zen/templates/page-link.vm";

	@Override
	@SuppressWarnings("unchecked")
	public synchronized String execute(Map parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		velocityContextAdd("page", ThemePress.getNextPage((Page) getPage()));
		// Combines the fixed next-page class with the optional class parameter, so the template
		// can style both kinds of link.
		velocityContextAdd("class", BravelixString.join("next-page", stringValue("class")));
		return renderTemplate(TEMPLATE_NAME);
	}
}
