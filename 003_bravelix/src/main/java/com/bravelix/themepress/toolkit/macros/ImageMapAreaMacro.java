/*
 * Renders one inline image-map area. It checks that the image named by the first unnamed parameter
 * is attached to a page, then passes the image, the page and the link settings to the
 * image-map-area template. The page comes from attachment-page, or is the current page when that
 * parameter is empty.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;

import java.util.Map;

public class ImageMapAreaMacro extends BravelixNoBodyMacro {

	static public final String NAME = "image-map-area";
	static public final String PAGE_PARAM = "link";
	static public final String URL_PARAM = "url";
	static public final String SELECTOR_PARAM = "selector";

	static public final String TEMPLATE_NAME = "theme-press/templates/macros/image-map-area.vm";

	public String execute(Map params, String body, ConversionContext context)
			throws MacroExecutionException {
		super.execute(params, body, context);
		BravelixMacroContext macroContext = new BravelixMacroContext(params, body,
				context);
		// Key "0" holds the first unnamed parameter, and the macro fails without it.
		String image = macroContext.stringValue("0");
		if (image == null) {
			throw new MacroExecutionException("No image specified.");
		}

		macroContext.velocityContextAdd("image", image);

		AbstractPage attachmentPage = macroContext.pageFromValue(
				"attachment-page", null);

		// A non-empty attachment-page value that resolves to no page is an error, not a silent
		// fall back to the current page.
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

		// Problems in the link, url or selector parameters are caught and handed to the template
		// as errorMessage, so the area still renders instead of failing the page.
		try {
			macroContext.handleComplexLinkValues(PAGE_PARAM, URL_PARAM,
					SELECTOR_PARAM, true);
		} catch (MacroExecutionException ex) {
			macroContext.velocityContextAdd("errorMessage", ex.getMessage());
		}

		return renderTemplate(TEMPLATE_NAME, macroContext);
	}

	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

}
