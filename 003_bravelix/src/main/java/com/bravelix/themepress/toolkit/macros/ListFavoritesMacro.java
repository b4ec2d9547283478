/*
 * Renders an inline list of favourite content by passing the favourites collection and a result
 * limit to the list-favorites template.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class ListFavoritesMacro extends BravelixNoBodyMacro {

	public String execute(Map params, String body, ConversionContext ctx) throws MacroExecutionException {
		super.execute(params, body, ctx);
		BravelixMacroContext macroContext = new BravelixMacroContext(params, body, ctx);
		// The limit defaults to 10 and is not applied in this method, so the template receives
		// both the limit and the untrimmed list.
		macroContext.velocityContextAdd("maxResults", macroContext.integerValue("maxResults", 10));
		macroContext.velocityContextAdd("favorites", Confluence.favoriteContent());
		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

	public static final String TEMPLATE_NAME = "theme-press/templates/macros/list-favorites.vm";
}
