/*
 * Renders the simple-login template, optionally giving it a link target taken from a page
 * parameter or a URL.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class SimpleLoginMacro extends BravelixNoBodyMacro {
	
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/simple-login.vm";

	@Override
	public String execute(
		Map parameters, String body, ConversionContext conversionContext)
		throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext bravelix = new BravelixMacroContext(parameters, body, conversionContext);
		// The page is resolved twice, once to test and once to read its path. When both link and
		// url are given, url is added later and replaces the page path under the same "link" key.
		if (bravelix.pageFromValue("link") != null) {
			bravelix.velocityContextAdd("link", bravelix.pageFromValue("link").getUrlPath());
		}
		if (bravelix.hasStringValue("url")) {
			String url = bravelix.stringValue("url");
			bravelix.velocityContextAdd("link", url);
		}
		return renderTemplate(TEMPLATE_NAME, bravelix);
	}

	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

}
