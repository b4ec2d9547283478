/*
 * Renders one clickable area of an image map inline. It checks that the image named by the unnamed
 * first parameter is attached to the chosen page and puts the image and page into the Velocity
 * context. It then resolves the area's link, and a link error becomes errorMessage in the template
 * instead of failing the render.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class ImageMapAreaMacro extends BravelixNoBodyMacro {

	public static final String PAGE_PARAM = "link";
	public static final String URL_PARAM = "url";
	public static final String SELECTOR_PARAM = "selector";
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/image-map-area.vm";

	@Override
	public synchronized String execute(@SuppressWarnings("rawtypes") Map parameters,
			String bodyText, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, bodyText, conversionContext);

		String image = stringValue("0");
		if (image == null) {
			throw new MacroExecutionException("No image specified.");
		}
		velocityContextAdd("image", image);

		AbstractPage attachmentPage = pageFromValue("attachment-page", null);
		// A null page alone can mean that no attachment-page was given or that it could not be
		// found; the second test tells these apart, so only a named but unknown page fails.
		if (attachmentPage == null && hasStringValue("attachment-page")) {
			throw new MacroExecutionException(
					"Unable to locate the specified attachment page '"
							+ stringValue("attachment-page") + "'.");
		}
		if (attachmentPage == null) {
			attachmentPage = getPage();
		}
		if (!Confluence.pageHasAttachment(attachmentPage, image)) {
			throw new MacroExecutionException("Image '" + image
					+ "' is not found attached to the specified page '"
					+ attachmentPage.getTitle() + "'.");
		}

		velocityContextAdd("attachmentPage", attachmentPage);

		// Unlike the image checks above, a bad link does not stop the macro: its message goes to
		// the template, which still renders.
		try {
			boolean parseBody = true;
			handleComplexLinkValues(PAGE_PARAM, URL_PARAM, SELECTOR_PARAM,
					parseBody);
		} catch (MacroExecutionException e) {
			velocityContextAdd("errorMessage", e.getMessage());
		}

		return renderTemplate(TEMPLATE_NAME);
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
