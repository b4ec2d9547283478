/*
 * Renders previous and next page links for the current page through the page-turner template. The
 * output is empty when the macro sits on content that is not a page, or on a historical version of
 * a page, so neither case gets navigation links.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.themepress.util.ThemePress;

import java.util.Map;

public class PageTurnerMacro extends BravelixNoBodyMacro {
	
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/page-turner.vm";
	
	public String execute(Map parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext bravelix = new BravelixMacroContext(parameters, body, conversionContext);
		if (!bravelix.isPage() || Confluence.isHistorical(bravelix.getPage())){ return ""; }
		
		// The cast to Page relies on the isPage check above having passed.
		bravelix.velocityContextAdd("previous", ThemePress.getPreviousPage((Page)bravelix.getPage()));
		bravelix.velocityContextAdd("next", ThemePress.getNextPage((Page)bravelix.getPage()));
		return renderTemplate(TEMPLATE_NAME, bravelix);
	}

}
