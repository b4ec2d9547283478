/*
 * Renders an image map for an image attached to a page, wrapping the macro body. A generated id
 * names the map, and every occurrence of a fixed placeholder in the body is replaced with that id
 * so the body refers to this map. The image and page checks match those in ImageMapAreaMacro: the
 * first unnamed parameter names the image, which must be attached to attachment-page or to the
 * current page.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixBaseMacro;
import com.bravelix.core.macros.BravelixMacroContext;

import java.util.Map;

public class ImageMapMacro extends BravelixBaseMacro {

	static public final String TEMPLATE_NAME = "theme-press/templates/macros/image-map.vm";

	public String execute(Map params, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		super.execute(params, body, conversionContext);
		BravelixMacroContext macroContext = new BravelixMacroContext(params, body,
				conversionContext);

		// This one id is used twice, by the template as dynamicMap and inside the body through the
		// placeholder, so both must receive the same value.
		String dynamicMap =  localSafeId("dynamicMap");
		macroContext.velocityContextAdd("dynamicMap", dynamicMap);

		String image = macroContext.stringValue("0");
		if (image == null) {
			throw new MacroExecutionException("No image specified.");
		}

		macroContext.velocityContextAdd("image", image);

		AbstractPage attachmentPage = macroContext.pageFromValue(
				"attachment-page", null);

		if (attachmentPage == null
				&& macroContext.hasStringValue("attachment-page")) {
			throw new MacroExecutionException(
					"Unable to locate the specified attachment page '"
							+ macroContext.stringValue("attachment-page")
							+ "'.");
		}

		if (attachmentPage == null) {
			attachmentPage = macroContext.getPage();
		}

		if (!Confluence.pageHasAttachment(attachmentPage, image)) {
			throw new MacroExecutionException(
					"Image '"
							+ image
							+ "' is not found attached to the specified page '"
							+ attachmentPage.getTitle() + "'.");
		}

		macroContext.velocityContextAdd("attachmentPage", attachmentPage);

		// Swap the placeholder in the body for this map's generated id
		String fixedBody = body.replaceAll("dynamicMapVariableWillReplaceThis", dynamicMap);

		// The template gets the rewritten body under "body", not the original text.
		macroContext.velocityContextAdd("body", fixedBody);
		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

}
