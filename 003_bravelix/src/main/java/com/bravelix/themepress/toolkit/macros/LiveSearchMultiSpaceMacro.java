/*
 * Renders the live search template for several spaces at once. execute keeps only the requested
 * keys that name existing spaces and joins them with a space into spaceKey. Their names, joined
 * with ", ", go into a new Space object passed to the template as space.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.TokenType;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixList;
import com.bravelix.core.util.BravelixString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveSearchMultiSpaceMacro extends BravelixNoBodyMacro {
	
	/**
	 * Marks the macro inline for the renderer that works with RenderContext.
	 */
	public TokenType getTokenType(Map parameters, String body, RenderContext context) {
		return TokenType.INLINE;
	}

	public String execute(Map params, String body, ConversionContext ctx) throws MacroExecutionException {
		super.execute(params, body, ctx);
		BravelixMacroContext macroContext = new BravelixMacroContext(params, body, ctx);

		List<String> spaceKeys = new ArrayList<String>();
		List<String> spaceNames = new ArrayList<String>();
		// Keys that name no existing space are dropped without an error. If none are valid, both
		// lists stay empty.
		for (String spaceKey : BravelixString.splitCommaOrSpaceSeparated(macroContext.stringValue("spaceKeys"))) {
			if (Confluence.isSpace(spaceKey)) {
				spaceKeys.add(spaceKey);
				spaceNames.add(Confluence.getSpaceName(spaceKey));
			}
		}

		macroContext.velocityContextAdd("spaceKey", new BravelixList(spaceKeys).join(" "));

		// This Space only carries the combined name into the template and is not looked up or
		// saved here.
		Space space = new Space();
		space.setName(new BravelixList(spaceNames).join(", "));
		macroContext.velocityContextAdd("space", space);

		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	public static final String TEMPLATE_NAME = "templates/extra/livesearch/livesearchmacro.vm";

}
