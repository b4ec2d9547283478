/*
 * Shows the profile of the user who owns the current personal space. It builds a wiki-markup
 * profile macro call, converts it to storage format and renders it against the current page, and
 * it fails on any space whose key does not start with "~".
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.WikiRenderException;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class ProfileDefaultMacro extends BravelixNoBodyMacro {
	public static final String TEMPLATE_NAME
		= "theme-press/templates/macros/profile-default.vm";

	public String execute(Map parameters, String body, ConversionContext context)
		throws MacroExecutionException {
		super.execute(parameters, body, context);
		BravelixMacroContext bravelix
			= new BravelixMacroContext(parameters, body, context);

		// Personal space keys begin with "~", and the rest of the key is used as the username, so
		// a key of "~user1" produces "{profile:user=user1}".
		if (!bravelix.getSpace().getKey().startsWith("~")) {
			throw new MacroExecutionException(
				"Only valid on a personal space page.");
		}

		// Render "{profile:user=username}"
		String macroMarkup
			= "{profile:user=" + bravelix.getSpace().getKey().substring(1) + "}";
		try {
			return Confluence.render(Confluence.migrateWikiMarkupToStorage(
				macroMarkup, bravelix.getPage()), bravelix.getPage());
		}
		catch (WikiRenderException ex) {
			// Rendering failures are rethrown as a macro error that keeps the original exception
			// as its cause.
			throw new MacroExecutionException(
				"Failed to render profile macro.", ex);
		}
	}
}
