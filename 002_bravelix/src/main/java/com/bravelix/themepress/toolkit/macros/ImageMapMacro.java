/*
 * Renders an image map around an attached image. Each execution makes a new map name and checks
 * that the image is attached to the given page or to the current one. It then passes the image,
 * the page and the body to the template. Placeholder text in the body is replaced with the map
 * name, so body content that carries it refers to this map.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixBaseMacro;
import com.bravelix.core.util.SafeId;

import java.util.Map;

public class ImageMapMacro extends BravelixBaseMacro {

	public static final String TEMPLATE_NAME = "theme-press/templates/macros/image-map.vm";

	@Override
	public synchronized String execute(@SuppressWarnings("rawtypes") Map parameters,
			String bodyText, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(parameters, bodyText, conversionContext);

		// Generate the map name shared by the template and the body's areas.
		String mapName = SafeId.safeId("dynamicMap");
		velocityContextAdd("dynamicMap", mapName);

		String image = stringValue("0");
		if (image == null) {
			throw new MacroExecutionException("No image specified.");
		}
		velocityContextAdd("image", image);

		AbstractPage attachmentPage = pageFromValue("attachment-page", null);
		// Only a named attachment page that cannot be found fails here; with no name, the current
		// page is used.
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

		// The placeholder has no regex special characters, so each literal occurrence is swapped;
		// for example, two areas that both carry it both get mapName.
		String updatedBody = bodyText.replaceAll("dynamicMapVariableWillReplaceThis", mapName);
		velocityContextAdd("body", updatedBody);

		return renderTemplate(TEMPLATE_NAME);
	}
}
