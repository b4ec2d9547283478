/*
 * Sets the page background through a template. An optional image can be used, but it must be
 * attached to the current page. Missing color, position and repeat values are filled with defaults
 * before rendering.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravelix.core.confluence.Confluence;

import java.util.Map;

/**
 * This macro sets the background style for a page.
 *
 * If a color isn't defined, the background color is transparent.
 */
public class ZenBackgroundMacro extends BravelixColorHandlingMacro {

	public static final String TEMPLATE_NAME = "zen/templates/zen-background.vm";

	@Override
	@SuppressWarnings("unchecked")
	public synchronized String execute(Map parameters, String body,
			ConversionContext context) throws MacroExecutionException {
		super.execute(parameters, body, context);

		// An image name that is not attached to this page stops rendering with an error. With no
		// image parameter, the attachment check is skipped.
		if (hasStringValue("image")
				&& !Confluence.pageHasAttachment(getPage(), stringValue("image"))) {
			throw new MacroExecutionException(
					"Unable to locate specified image '"
							+ stringValue("image")
							+ "' attached to current page.");
		}

		// The defaults are applied only after the image check passes: a transparent color, center
		// top position and no-repeat.
		setDefaultColorParameter("color", "transparent");
		setDefaultParameter("position", "center top");
		setDefaultParameter("repeat", "no-repeat");

		return renderTemplate(TEMPLATE_NAME);
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.INLINE;
	}
}
