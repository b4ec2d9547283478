/*
 * Loads the page named by the page parameter and fills its stored body with key-value pairs parsed
 * from this macro's plain-text body. It then renders the result and passes it to the
 * live-blueprint template as body. A boolean parameter chooses whether rendering runs against the
 * blueprint page or the current page. If no page is found, the macro outputs an empty string.
 */
package com.bravelix.themepress.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.v2.RenderMode;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixBaseMacro;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.util.BravelixString;

import java.util.Map;
import java.util.Properties;

@SuppressWarnings("rawtypes")
public class LiveBlueprintMacro extends BravelixBaseMacro {
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/live-blueprint.vm";

	// parameters
	public static final String PAGE_PARAM = "page";
	public static final String RENDER_IN_BLUEPRINT_CONTEXT_PARAM = "render-in-blueprint-context";

	@Override
	public String execute(Map parameters, String body, ConversionContext conversionContext)
		throws MacroExecutionException
	{
		super.execute(parameters, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(parameters, body, conversionContext);

		AbstractPage blueprint = macroContext.pageFromValue(PAGE_PARAM, null);
		if (blueprint == null)
		{
			return "";
		}
		String blueprintBody = Confluence.getBodyAsString(blueprint);

		// Replace each [[key]] placeholder in the blueprint with the value given in the body
		Properties properties = BravelixString.getProperties(body);
		// Keys are replaced one after another in the Properties key order, so a value that itself
		// contains [[other]] may be replaced again when other comes later.
		for (Object property : properties.keySet())
		{
			String key = (String) property;
			String value = properties.getProperty(key);
			// replace is literal and changes every occurrence: a key title with the value Home
			// turns each [[title]] into Home. Placeholders with no matching key stay in the text.
			blueprintBody = blueprintBody.replace("[[" + key + "]]", value);
		}

		// When render-in-blueprint-context is true, the blueprint page is passed to
		// Confluence.render; otherwise the page showing the macro is passed.
		AbstractPage renderContext = macroContext.booleanValue(RENDER_IN_BLUEPRINT_CONTEXT_PARAM) ?
			blueprint : macroContext.getPage();
		macroContext.velocityContextAdd("body",
			Confluence.render(blueprintBody, renderContext));
		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	/**
	 * NO_RENDER together with a PLAIN_TEXT body keeps the body as raw key-value text, so it can be
	 * parsed before any rendering.
	 */
	public RenderMode getBodyRenderMode()
	{
		return RenderMode.NO_RENDER;
	}

	public Macro.BodyType getBodyType()
	{
		return Macro.BodyType.PLAIN_TEXT;
	}
}
