/*
 * Renders favourite content inline, giving the template the full list from
 * Confluence.favoriteContent and a maxResults limit.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class ListFavoritesMacro extends BravelixNoBodyMacro {

	public static final String TEMPLATE_NAME = "theme-press/templates/macros/list-favorites.vm";

	public ListFavoritesMacro() {
		super();
	}

	@Override
	public synchronized String execute(@SuppressWarnings("rawtypes") Map parameters,
			String bodyText, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, bodyText, conversionContext);
		// maxResults defaults to 10; the list itself is not shortened here, so any limit is up to
		// the template.
		velocityContextAdd("maxResults", integerValue("maxResults", 10));
		velocityContextAdd("favorites", Confluence.favoriteContent());
		return renderTemplate(TEMPLATE_NAME);
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
