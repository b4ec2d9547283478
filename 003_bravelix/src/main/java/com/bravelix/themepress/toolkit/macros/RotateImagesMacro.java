/*
 * Renders a rotating set of images, listed with spaces between them in the first unnamed
 * parameter. Sizes, an optional page link with its title and anchor, and the view and fade timings
 * are added to the template context before rendering.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.renderer.links.GenericLinkParser;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.themepress.util.ThemePress;

import java.util.Map;

/**
 * Rotates a list of images.
 */
public class RotateImagesMacro extends BravelixNoBodyMacro {
	public static final String TEMPLATE_NAME = "zen/templates/rotate-images.vm";

	@Override
	@SuppressWarnings("unchecked")
	public synchronized String execute(Map params, String body,
			ConversionContext context) throws MacroExecutionException {
		super.execute(params, body, context);
		// Uses a generated id, as the page tree macro does, so that several slideshows on one page
		// can be told apart.
		velocityContextAdd("slides", ThemePress.safeId("slides"));

		String images = stringValue("0");
		if (images == null) {
			return errorWithHelp("Image list is missing.");
		}

		// The list is split on single spaces. "a.png b.png" gives two entries, but two spaces in a
		// row give an empty entry between the names.
		velocityContextAdd("images", images.split(" "));

		String height = pixelSize("height");
		velocityContextAdd("height", height);

		String width = pixelSize("width");
		velocityContextAdd("width", width);

		AbstractPage object = pageFromValue("link", null);
		// A link value that names no page that can be found is an error rather than being ignored.
		// With no link at all, neither branch runs and no url or title is added.
		if ((object == null) && (hasStringValue("link"))) {
			throw new MacroExecutionException(
					"Unable to locate specified page '" + stringValue("link")
							+ "'");
		} else if (object != null) {
			// The page URL is HTML-encoded and prefixed with the context path. The link's body
			// text becomes the title.
			velocityContextAdd("url", Confluence.getContextPath()
					+ GeneralUtil.htmlEncode(object.getUrlPath()));
			GenericLinkParser parser = linkParser("link");
			velocityContextAdd("title", parser.getLinkBody());
			velocityContextAdd("internalLink", "true");
		}
		velocityContextAdd("anchor", anchorFromValue("link"));

		// The timings stay strings and default to 6000 and 1000 when their parameters are absent.
		velocityContextAdd("viewTime", stringValue("viewTime", "6000"));
		velocityContextAdd("fadeTime", stringValue("fadeTime", "1000"));

		return renderTemplate(TEMPLATE_NAME);
	}
}
