/*
 * Renders a Velocity template for the space named by the optional key parameter, or for getSpace()
 * when no key is given. An unknown key stops rendering with a MacroExecutionException before the
 * template runs. Body render mode and output type are both inline.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.renderer.v2.RenderMode;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class SpaceNameMacro extends BravelixNoBodyMacro {
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/space-name.vm";

	@Override
	public synchronized String execute(
			Map parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, body, conversionContext);

		// The key is checked before spaceFromValue runs, so a mistyped key fails with a message
		// that names the key.
		if (hasStringValue("key") && !Confluence.isSpace(stringValue("key"))) {
			throw new MacroExecutionException("Specified space key '"
					+ stringValue("key") + "' does not exist.");
		}

		Space space = hasStringValue("key") ? spaceFromValue("key")
				: getSpace();
		velocityContextAdd("space", space);
		return renderTemplate(TEMPLATE_NAME);
	}

	@Override
	public RenderMode getBodyRenderMode() {
		return RenderMode.INLINE;
	}
	
	@Override
	public boolean isInline() {
	    return true;
	}
	 
	@Override /* com.atlassian.confluence.macro.Macro */
	public OutputType getOutputType() {
	    return OutputType.INLINE;
	}
}
