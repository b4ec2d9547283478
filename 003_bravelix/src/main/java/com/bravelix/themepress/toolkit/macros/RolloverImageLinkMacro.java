/*
 * Renders an inline image link with an optional hover image. Both images must be attachments of
 * the chosen page, which defaults to the current page. The link target is resolved from the link,
 * url and selector parameters by handleComplexLinkValues, and the pixel sizes are then passed to
 * the template.
 */
package com.bravelix.themepress.toolkit.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.macros.BravelixMacroContext;
import com.bravelix.core.macros.BravelixNoBodyMacro;
import com.bravelix.core.util.BravelixString;

import java.util.Map;

public class RolloverImageLinkMacro extends BravelixNoBodyMacro {
	
	public static final String NAME = "rollover-image-link";
	public static final String PAGE_PARAM = "link";
	public static final String URL_PARAM = "url";
	public static final String SELECTOR_PARAM = "selector";
	public static final String TEMPLATE_NAME = "theme-press/templates/macros/rollover-image-link.vm";

	@Override
	public String execute(Map parameters, String body, ConversionContext context)
		throws MacroExecutionException {
		super.execute(parameters, body, context);
		BravelixMacroContext bravelix
		= new BravelixMacroContext(parameters, body, context);
		if (!bravelix.hasStringValue("image")) {
			throw new MacroExecutionException("No image specified.");
		}

		// The "page" parameter names where attachments are looked up; without it the current page
		// is used.
		AbstractPage page
			= bravelix.pageFromValue("page", bravelix.getPage());
		bravelix.velocityContextAdd("page", page);
		
		String image = bravelix.stringValue("image");
		if (!Confluence.pageHasAttachment(page, image)) {
			// A missing attachment fails the whole macro, and the message names both the file and
			// the page.
			throw new MacroExecutionException(image + " not found on " + page);
		}
		
		String hoverImage = bravelix.stringValue("hover");
		if (BravelixString.isSet(hoverImage)
		&& !Confluence.pageHasAttachment(page, hoverImage)) {
			throw new MacroExecutionException(
				hoverImage + " not found on " + page);
		}

		bravelix.handleComplexLinkValues(
			PAGE_PARAM, URL_PARAM, SELECTOR_PARAM, true);
		// Pixel sizes go to the template as imageHeight and imageWidth, while the plain height and
		// width keys are set to null, so the sizes appear only under the image keys.
		bravelix.velocityContextAdd("imageHeight", bravelix.pixelSize("height"));
		bravelix.velocityContextAdd("imageWidth", bravelix.pixelSize("width"));
		bravelix.velocityContextAdd("height", null);
		bravelix.velocityContextAdd("width", null);
		return renderTemplate(TEMPLATE_NAME, bravelix);
	}

	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
}
