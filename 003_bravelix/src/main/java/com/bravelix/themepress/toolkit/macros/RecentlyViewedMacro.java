/*
 * Hands the template the list of recently viewed pages together with a display limit; the list
 * itself is passed unchanged.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class RecentlyViewedMacro extends BravelixNoBodyMacro {
	
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/recently-viewed.vm";
	public static final String LIMIT_PARAM = "limit";
	
	public String execute(
		Map parameters, String body, ConversionContext conversionContext)
	throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext bravelix
			= new BravelixMacroContext(parameters, body, conversionContext);
		// The limit defaults to 10 when the parameter is absent and reaches the template under the
		// key "limit".
		bravelix.velocityContextAdd(LIMIT_PARAM, bravelix.integerValue(LIMIT_PARAM, 10));
		bravelix.velocityContextAdd("pages", Confluence.recentlyViewed());
		return renderTemplate(TEMPLATE_NAME, bravelix);
	}
}
